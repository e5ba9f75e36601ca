// Stand-in for the book site the detail screen reads (www.goodreads.com): search and book pages and
// cover images built from a small local catalogue, with the selectors the app uses.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import standin.HttpStandin.Reply;
import standin.HttpStandin.Request;

/**
 * Answers search, book-page and cover requests from five fixed catalogue entries rather than the
 * real site's whole catalogue; a search lists only books whose title and author hold more than
 * half the query's words, and any other path gets a plain-text 404.
 */
public class BookSiteStandin implements HttpStandin.Handler {

    // id, title, author, cover colour, description
    static final String[][] CATALOGUE = {
            {"1001", "The Quiet Lake", "Margaret Holloway", "2e5d7a",
                    "A widowed schoolteacher returns to the village of her childhood and spends one long summer beside a still northern lake, where old letters, a sunken boathouse and a patient neighbour slowly bring her back to life."},
            {"1002", "The Quiet Lake Revisited", "Margaret Holloway", "3b7a57",
                    "Ten years after her first summer by the water, Clara Wren comes back to the lake house with her grown nephew and finds the village changed by a new railway line and an old family secret."},
            {"1003", "Northern Lights Road", "Edwin Carrow", "1b1f4a",
                    "Two brothers drive a worn-out mail truck along the last open road to the northern coast, carrying letters, medicine and a borrowed violin through a winter that refuses to end."},
            {"1004", "Small Stories", "Agnes Whitby", "a0522d",
                    "Twelve short tales of ordinary people in a seaside town: a baker who always bakes one loaf too many, the daughter of the lighthouse keeper, and a dog that waits every afternoon for the ferry."},
            {"1005", "Der stille Garten", "Friedrich Albrecht", "556b2f",
                    "Ein alter Gärtner pflegt nach dem Krieg den verwilderten Garten eines leeren Herrenhauses und findet dabei zwischen Rosen und Apfelbäumen die Geschichte der Familie, die einst dort lebte."}};

    @Override
    public Reply handle(Request r) throws IOException {
        if (r.path.equals("/search")) return html(searchPage(r.params.getOrDefault("q", "")));
        String[] book = r.path.startsWith("/book/show/") ? find(r.path.substring(11))
                : r.path.startsWith("/covers/") ? find(r.path.substring(8)) : null;
        if (book == null) return Reply.text(404, "text/plain", "Not Found");
        if (r.path.startsWith("/covers/")) return new Reply(200, "image/jpeg", cover(book[3]));
        return html("<title>" + book[1] + " by " + book[2] + "</title></head><body>"
                + "<h1>" + book[1] + "</h1><img class=\"bookCover\" src=\"/covers/" + book[0] + "._SY475_.jpg\" alt=\"" + book[1] + "\">"
                + "<div class=\"BookPageMetadataSection__description\"><span class=\"Formatted\">" + book[4] + "</span></div>");
    }

    // Books with most of the query's words in their title and author, the closest first.
    private String searchPage(String query) {
        List<String> words = words(query);
        List<String[]> found = new ArrayList<>();
        for (String[] book : CATALOGUE) {
            if (words.size() > 0 && score(words, book) * 2 > words.size()) found.add(book);
        }
        found.sort(Comparator.comparingInt((String[] b) -> -score(words, b)).thenComparingInt(b -> b[1].length()));
        StringBuilder sb = new StringBuilder("<title>Search results</title></head><body><table class=\"tableList\">");
        for (String[] book : found) {
            sb.append("<tr><td><a href=\"/book/show/").append(book[0]).append("\"><img class=\"bookCover\" src=\"/covers/")
                    .append(book[0]).append("._SX50_.jpg\" alt=\"").append(book[1]).append("\"></a></td><td><a class=\"bookTitle\" href=\"/book/show/")
                    .append(book[0]).append("\"><span>").append(book[1]).append("</span></a> by <span class=\"authorName\">")
                    .append(book[2]).append("</span></td></tr>");
        }
        return sb.append("</table>").toString();
    }

    private static int score(List<String> words, String[] book) {
        List<String> bookWords = words(book[1] + " " + book[2]);
        int score = 0;
        for (String word : words) {
            if (bookWords.contains(word)) score++;
        }
        return score;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static String[] find(String idAndRest) {
        for (String[] book : CATALOGUE) {
            if (idAndRest.equals(book[0]) || idAndRest.startsWith(book[0] + ".")) return book;
        }
        return null;
    }

    private static Reply html(String inner) {
        return Reply.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + inner + "</body></html>");
    }

    /**
     * Each cover is a generated 100 by 150 JPEG of one flat colour under a light 20-pixel band,
     * not a real cover picture, and the size tag in the requested name is ignored.
     */
    private static byte[] cover(String colour) throws IOException {
        BufferedImage image = new BufferedImage(100, 150, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode("#" + colour).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, y < 20 ? 0xf0f0f0 : rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
