// Stand-in for the Toutiao (Pangle) ad SDK: AdSlot and its Builder.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    String codeId;
    int count = 1;
    int width;
    int height;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setAdCount(int count) {
            slot.count = count;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            slot.width = width;
            slot.height = height;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
