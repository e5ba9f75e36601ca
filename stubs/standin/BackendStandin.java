// Stand-in for the app's own backend (backend.example, stats.example, api.example, audiobooks-api.example,
// app-backend.example): version, ad-free days, statistics and payments kept, payment check that always refuses, search selectors.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HttpStandin.Reply;
import standin.HttpStandin.Request;

import static standin.HttpStandin.map;

public class BackendStandin implements HttpStandin.Handler {

    /** What write, payments and verifypayment were sent: host and decoded path. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile int version, numDaysAds;

    public BackendStandin(int version, int numDaysAds) {
        this.version = version;
        this.numDaysAds = numDaysAds;
    }

    @Override
    public Reply handle(Request r) {
        String[] parts = r.path.split("/", 4);
        String what = parts.length > 2 && parts[1].equals("audiobooks") ? parts[2] : "";
        switch (what) {
            case "version":
                return Reply.text(200, "text/plain", String.valueOf(version));
            case "numdaysads":
                return Reply.text(200, "text/plain", String.valueOf(numDaysAds));
            case "write":
            case "payments":
            case "verifypayment":
                if (!r.method.equals("POST")) break;
                received.add(r.host + r.path);
                return Reply.text(200, "text/plain", what.equals("verifypayment") ? "0" : "1");
            case "verifygoodreads":
                return Reply.json(List.of(map("web1", "https://www.goodreads.com/search?utf8=%E2%9C%93&q=",
                        "web2", "&search_type=books", "images", "img.bookCover", "book", "a.bookTitle",
                        "summary", "div.BookPageMetadataSection__description")));
        }
        return Reply.text(404, "text/plain", "Not Found");
    }
}
