// Stand-in for the AYang ad network's protobuf message classes (API 5.3): only the messages and
// members the app and the stand-in server call. Field numbers are this stand-in's own; messages are
// encoded with protobuf-java's CodedOutputStream / CodedInputStream.
package com.ads.utils;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class KsMobadsApi53 {
    private KsMobadsApi53() {
    }

    /** Field values by number: Long (varint), Double (fixed64), ByteString or a nested Message. */
    abstract static class Message {
        final Map<Integer, List<Object>> fields = new TreeMap<>();

        void set(int n, Object v) {
            List<Object> l = new ArrayList<>();
            l.add(v);
            fields.put(n, l);
        }

        void add(int n, Object v) {
            if (!fields.containsKey(n)) fields.put(n, new ArrayList<>());
            fields.get(n).add(v);
        }

        List<Object> all(int n) {
            List<Object> l = fields.get(n);
            return l == null ? new ArrayList<>() : l;
        }

        Object one(int n) {
            List<Object> l = fields.get(n);
            return l == null ? null : l.get(l.size() - 1);
        }

        long num(int n) {
            Object o = one(n);
            return o == null ? 0 : (Long) o;
        }

        ByteString bytes(int n) {
            Object o = one(n);
            return o == null ? ByteString.EMPTY : (ByteString) o;
        }

        String str(int n) {
            return bytes(n).toStringUtf8();
        }

        List<String> strs(int n) {
            List<String> r = new ArrayList<>();
            for (Object o : all(n)) r.add(((ByteString) o).toStringUtf8());
            return r;
        }

        @SuppressWarnings("unchecked")
        <M extends Message> M msg(Object o, M empty) {
            if (o == null) return empty;
            if (o instanceof Message) return (M) o;
            try {
                empty.merge(((ByteString) o).newCodedInput());
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return empty;
        }

        public ByteString toByteString() {
            ByteString.Output out = ByteString.newOutput();
            try {
                writeTo(out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteString();
        }

        public void writeTo(OutputStream os) throws IOException {
            CodedOutputStream out = CodedOutputStream.newInstance(os);
            for (Map.Entry<Integer, List<Object>> e : fields.entrySet()) {
                for (Object v : e.getValue()) {
                    if (v instanceof Long) out.writeUInt64(e.getKey(), (Long) v);
                    else if (v instanceof Double) out.writeDouble(e.getKey(), (Double) v);
                    else if (v instanceof Message) out.writeBytes(e.getKey(), ((Message) v).toByteString());
                    else out.writeBytes(e.getKey(), (ByteString) v);
                }
            }
            out.flush();
        }

        void merge(CodedInputStream in) throws IOException {
            int tag;
            while ((tag = in.readTag()) != 0) {
                int n = WireFormat.getTagFieldNumber(tag);
                switch (WireFormat.getTagWireType(tag)) {
                    case WireFormat.WIRETYPE_VARINT: add(n, in.readUInt64()); break;
                    case WireFormat.WIRETYPE_FIXED64: add(n, in.readDouble()); break;
                    case WireFormat.WIRETYPE_LENGTH_DELIMITED: add(n, in.readBytes()); break;
                    default: in.skipField(tag);
                }
            }
        }
    }

    /**
     * Every String setter goes through here, so null is stored as an empty string; generated
     * protobuf setters throw NullPointerException on null instead.
     */
    static ByteString utf8(String s) {
        return ByteString.copyFromUtf8(s == null ? "" : s);
    }

    public static final class Version extends Message {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final Version m = new Version();
            public Builder setMajor(int v) { m.set(1, (long) v); return this; }
            public Builder setMinor(int v) { m.set(2, (long) v); return this; }
            public Builder setMicro(int v) { m.set(3, (long) v); return this; }
        }
    }

    public static final class Size extends Message {
        public int getWidth() { return (int) num(1); }
        public int getHeight() { return (int) num(2); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final Size m = new Size();
            public Builder setWidth(int v) { m.set(1, (long) v); return this; }
            public Builder setHeight(int v) { m.set(2, (long) v); return this; }
        }
    }

    public static final class AdSlot extends Message {
        public String getAdslotId() { return str(1); }
        public Size getAdslotSize() { return msg(one(2), new Size()); }
        public int getAds() { return (int) num(4); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final AdSlot m = new AdSlot();
            public Builder setAdslotId(String v) { m.set(1, utf8(v)); return this; }
            /**
             * The parent stores the builder's own message object rather than a snapshot taken
             * through build() as generated protobuf does, so later calls on v still change this
             * nested field; the other nested setters here do the same.
             */
            public Builder setAdslotSize(Size.Builder v) { m.set(2, v.m); return this; }
            public Builder setAdslotType(int v) { m.set(3, (long) v); return this; }
            public Builder setAds(int v) { m.set(4, (long) v); return this; }
        }
    }

    public static final class App extends Message {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final App m = new App();
            public Builder setAppId(String v) { m.set(1, utf8(v)); return this; }
            public Builder setAppPackage(String v) { m.set(2, utf8(v)); return this; }
            public Builder setAppVersion(Version.Builder v) { m.set(3, v.m); return this; }
        }
    }

    public static final class UdId extends Message {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final UdId m = new UdId();
            public Builder setMac(String v) { m.set(1, utf8(v)); return this; }
            public Builder setImei(String v) { m.set(2, utf8(v)); return this; }
            public Builder setAndroidId(String v) { m.set(3, utf8(v)); return this; }
        }
    }

    public static final class Device extends Message {
        public enum DeviceType { UNKNOWN, PHONE, TABLET }
        public enum OsType { UNKNOWN, ANDROID, IOS }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final Device m = new Device();
            public Builder setDeviceType(DeviceType v) { m.set(1, (long) v.ordinal()); return this; }
            public Builder setOsType(OsType v) { m.set(2, (long) v.ordinal()); return this; }
            public Builder setVendor(ByteString v) { m.set(3, v); return this; }
            public Builder setModel(ByteString v) { m.set(4, v); return this; }
            public Builder setOsVersion(Version.Builder v) { m.set(5, v.m); return this; }
            public Builder setUdid(UdId.Builder v) { m.set(6, v.m); return this; }
            public Builder setScreenSize(Size.Builder v) { m.set(7, v.m); return this; }
        }
    }

    public static final class Network extends Message {
        public enum ConnectionType { CONNECTION_UNKNOWN, CELL_UNKNOWN, CELL_2G, CELL_3G, CELL_4G, WIFI }
        public enum OperatorType { UNKNOWN_OPERATOR, CHINA_MOBILE, CHINA_TELECOM, CHINA_UNICOM }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final Network m = new Network();
            public Builder setConnectionType(ConnectionType v) { m.set(1, (long) v.ordinal()); return this; }
            public Builder setOperatorType(OperatorType v) { m.set(2, (long) v.ordinal()); return this; }
            public Builder setIpv4(String v) { m.set(3, utf8(v)); return this; }
        }
    }

    public static final class Gps extends Message {
        public enum CoordinateType { WGS84, GCJ02, BD09 }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final Gps m = new Gps();
            public Builder setCoordinateType(CoordinateType v) { m.set(1, (long) v.ordinal()); return this; }
            public Builder setLatitude(double v) { m.set(2, v); return this; }
            public Builder setLongitude(double v) { m.set(3, v); return this; }
            public Builder setTimestamp(int v) { m.set(4, (long) v); return this; }
        }
    }

    public static final class MobadsRequest extends Message {
        public String getRequestId() { return str(1); }
        public AdSlot getAdslot() { return msg(one(3), new AdSlot()); }
        public static Builder newBuilder() { return new Builder(); }

        public static MobadsRequest parseFrom(InputStream in) throws IOException {
            MobadsRequest r = new MobadsRequest();
            r.merge(CodedInputStream.newInstance(in));
            return r;
        }

        public static final class Builder {
            final MobadsRequest m = new MobadsRequest();
            public Builder setRequestId(String v) { m.set(1, utf8(v)); return this; }
            public Builder setApiVersion(Version.Builder v) { m.set(2, v.m); return this; }
            public Builder setAdslot(AdSlot.Builder v) { m.set(3, v.m); return this; }
            public Builder setApp(App.Builder v) { m.set(4, v.m); return this; }
            public Builder setDevice(Device.Builder v) { m.set(5, v.m); return this; }
            public Builder setNetwork(Network.Builder v) { m.set(6, v.m); return this; }
            public Builder setGps(Gps.Builder v) { m.set(7, v.m); return this; }
            public Builder setIsDebug(boolean v) { m.set(8, v ? 1L : 0L); return this; }
            /**
             * Returns the builder's message itself, so setter calls made on this builder after
             * build() still change the built request; a generated protobuf build() returns a
             * separate, immutable message.
             */
            public MobadsRequest build() { return m; }
        }
    }

    public static final class Tracking extends Message {
        public enum TrackingEvent { AD_EXPOSURE, AD_CLICK, AD_CLOSE }

        /**
         * A stored number with no matching constant throws ArrayIndexOutOfBoundsException here;
         * generated protobuf enum getters do not throw but give a default or UNRECOGNIZED value,
         * and the getters of MaterialMeta behave the same way here.
         */
        public TrackingEvent getTrackingEvent() { return TrackingEvent.values()[(int) num(1)]; }
        public List<String> getTrackingUrlList() { return strs(2); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final Tracking m = new Tracking();
            public Builder setTrackingEvent(TrackingEvent v) { m.set(1, (long) v.ordinal()); return this; }
            public Builder addTrackingUrl(String v) { m.add(2, utf8(v)); return this; }
        }
    }

    public static final class MaterialMeta extends Message {
        public enum CreativeType { NO_TYPE, TEXT, IMAGE, GIF, HTML, VIDEO, TEXT_ICON }
        public enum InteractionType { NO_INTERACTION, SURFING, DOWNLOAD, OPTIONAL }

        public CreativeType getCreativeType() { return CreativeType.values()[(int) num(1)]; }
        public InteractionType getInteractionType() { return InteractionType.values()[(int) num(2)]; }
        public List<String> getWinNoticeUrlList() { return strs(3); }
        public String getClickUrl() { return str(4); }
        public ByteString getTitle() { return bytes(5); }
        public List<ByteString> getDescriptionList() {
            List<ByteString> r = new ArrayList<>();
            for (Object o : all(6)) r.add((ByteString) o);
            return r;
        }
        public List<String> getIconSrcList() { return strs(7); }
        public List<String> getImageSrcList() { return strs(8); }
        public String getAppPackage() { return str(9); }
        public int getAppSize() { return (int) num(10); }
        public int getMaterialWidth() { return (int) num(11); }
        public int getMaterialHeight() { return (int) num(12); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final MaterialMeta m = new MaterialMeta();
            public Builder setCreativeType(CreativeType v) { m.set(1, (long) v.ordinal()); return this; }
            public Builder setInteractionType(InteractionType v) { m.set(2, (long) v.ordinal()); return this; }
            public Builder addWinNoticeUrl(String v) { m.add(3, utf8(v)); return this; }
            public Builder setClickUrl(String v) { m.set(4, utf8(v)); return this; }
            public Builder setTitle(ByteString v) { m.set(5, v); return this; }
            public Builder addDescription(ByteString v) { m.add(6, v); return this; }
            public Builder addIconSrc(String v) { m.add(7, utf8(v)); return this; }
            public Builder addImageSrc(String v) { m.add(8, utf8(v)); return this; }
            public Builder setAppPackage(String v) { m.set(9, utf8(v)); return this; }
            public Builder setAppSize(int v) { m.set(10, (long) v); return this; }
            public Builder setMaterialWidth(int v) { m.set(11, (long) v); return this; }
            public Builder setMaterialHeight(int v) { m.set(12, (long) v); return this; }
        }
    }

    public static final class Ad extends Message {
        public List<Tracking> getAdTrackingList() {
            List<Tracking> r = new ArrayList<>();
            for (Object o : all(1)) r.add(msg(o, new Tracking()));
            return r;
        }
        public List<MaterialMeta> getMetaGroupList() {
            List<MaterialMeta> r = new ArrayList<>();
            for (Object o : all(2)) r.add(msg(o, new MaterialMeta()));
            return r;
        }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            final Ad m = new Ad();
            public Builder addAdTracking(Tracking.Builder v) { m.add(1, v.m); return this; }
            public Builder addMetaGroup(MaterialMeta.Builder v) { m.add(2, v.m); return this; }
        }
    }

    public static final class MobadsResponse extends Message {
        public String getRequestId() { return str(1); }
        public long getErrorCode() { return num(2); }
        public List<Ad> getAdsList() {
            List<Ad> r = new ArrayList<>();
            for (Object o : all(3)) r.add(msg(o, new Ad()));
            return r;
        }
        public long getExpirationTime() { return num(4); }
        public static Builder newBuilder() { return new Builder(); }

        public static MobadsResponse parseFrom(InputStream in) throws IOException {
            MobadsResponse r = new MobadsResponse();
            r.merge(CodedInputStream.newInstance(in));
            return r;
        }

        public static final class Builder {
            final MobadsResponse m = new MobadsResponse();
            public Builder setRequestId(String v) { m.set(1, utf8(v)); return this; }
            public Builder setErrorCode(long v) { m.set(2, v); return this; }
            public Builder addAds(Ad.Builder v) { m.add(3, v.m); return this; }
            public Builder setExpirationTime(long v) { m.set(4, v); return this; }
            public MobadsResponse build() { return m; }
        }
    }
}
