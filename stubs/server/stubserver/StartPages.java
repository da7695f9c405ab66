/*
 * Stands in for the maker's H5 category page (/pages/flindex.jsp), the main screen's categories
 * tab: the catalogue's categories, each with its books linked to their detail pages (the app
 * opens those links natively).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class StartPages {
    private StartPages() {
    }

    static void register() {
        StubServer.get("/pages/flindex.jsp", StartPages::categories);
    }

    static Object categories(StubServer.Req req) throws Exception {
        Catalog catalog = Catalog.get();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>分类</title></head><body>");
        JSONArray categories = catalog.categories();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            html.append("<h3 style=\"color:").append(category.optString("categoryColor")).append("\">")
                    .append(escape(category.optString("categoryName"))).append("</h3><ul>");
            for (JSONObject book : catalog.books()) {
                if (category.optString("categoryId").equals(book.optString("categoryId"))) {
                    html.append("<li><a href=\"").append(req.abs("/cx/bookDetail?bookid=" + book.optString("bookId")))
                            .append("\">").append(escape(book.optString("bookName"))).append("</a> ")
                            .append(escape(book.optString("authorName"))).append("</li>");
                }
            }
            html.append("</ul>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
