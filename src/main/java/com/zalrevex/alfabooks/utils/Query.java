/*
 * Collects helpers for an Android app: plain HTTP calls that return the body as one string,
 * connectivity checks, small Mcrypt-encrypted text files in the app's private files directory, a
 * flag string kept in one of those files, image download to JPEG, Jsoup scraping of book search
 * pages, and a background task that posts usage notices. Network helpers go through createUrl and
 * then makeHttpRequest, which turns most failures into an empty string. Each save helper has a
 * matching read helper, and saveExtra and storageExtra sit on top of saveTxtfile and readfromTxt
 * for the file named extra.
 */
package com.zalrevex.alfabooks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.zalrevex.alfabooks.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Most members are static and need no instance; deleteImage and getLocalIpAddress use the Query
 * object itself as the Context, so they need an instance the platform has set up.
 */
public class Query extends Activity {

    /**
     * Tag for the log messages
     */
    public static final String LOG_TAG = "PlayerActivity";

    //Returns new URL object from the given string URL.
    private static URL createUrl(String stringUrl) {
        // Stays null when parsing fails, and makeHttpRequest then returns an empty string without
        // connecting.
        URL url = null;
        try {
            url = new URL(stringUrl);
        } catch (MalformedURLException exception) {
            Log.e(LOG_TAG, "Problem building the URL ", exception);
        }
        return url;
    }

    //Make an HTTP request to the given URL and return a String as the response.
    private static String makeHttpRequest(URL url, String method) throws IOException {
        // Callers get "" for a null URL, a non-200 status, a peer-verification failure or any
        // other IOException; only ConnectException is thrown.
        String jsonResponse = "";
        // If the URL is null, then return early.
        if (url == null) {
            return jsonResponse;
        }
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // Waits at most 14 s between reads and 15 s for the connection itself.
            urlConnection.setReadTimeout(14000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod(method);
            urlConnection.connect();
            // when the request is successful (response code 200) then read the input stream and parse the response.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                // The whole body is read into memory; only a 200 response is read, so redirects or
                // 204 also give "".
                jsonResponse = readFromStream(inputStream);
            } else {
                Log.e(LOG_TAG, "Error response code: " + urlConnection.getResponseCode());
                Log.e(LOG_TAG, url.toString());
            }
        } catch (ConnectException ce) {
            // Rethrown so callers can tell an unreachable server from an empty reply; this catch
            // and the SSL one must stay above the IOException catch because both are its
            // subclasses.
            throw ce;
        } catch (SSLPeerUnverifiedException e) {
            Log.e(LOG_TAG, "SSLPeerUnverifiedException: ", e);

            Matcher altNamesMatcher;

            // find the subject alternative names
            Pattern p = Pattern.compile("subjectAltNames:\\s\\[(.*)\\]");
            // The exception text is searched for the names the server certificate lists.
            altNamesMatcher = p.matcher(e.toString());

            // check if matching pattern found
            if (altNamesMatcher.find()) {
                // group matched and return it
                Server.webapiSSLException = altNamesMatcher.group(0).replace("subjectAltNames:", "");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Problem retrieving the JSON results.", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return jsonResponse;
    }


    /*
     * Installs a hostname verifier and trust manager that accept every server
     */
    private static void trustEveryone() {
        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }}}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when makeHttpRequest throws (a ConnectException); other failures give "".
     */
    public static String fetchHttpList(String requestUrl) {
        URL url = createUrl(requestUrl);
        String jsonResponse = null;
        // Perform HTTP request to the URL and receive a JSON response back
        try {
            jsonResponse = makeHttpRequest(url, "GET");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Problem making the HTTP request.", e);
        }
        return jsonResponse;
    }

    /**
     * Convert the {@link InputStream} into a String which contains the
     * whole JSON response from the server.
     */
    private static String readFromStream(InputStream inputStream) throws IOException {
        // readLine drops line breaks, so "a\nb" comes back as "ab"; a null stream gives "".
        StringBuilder output = new StringBuilder();
        if (inputStream != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = reader.readLine();
            while (line != null) {
                output.append(line);
                line = reader.readLine();
            }
        }
        return output.toString();
    }

    //check if the active network is available and connected
    public static boolean isOnline(Context context) {
        // Any exception, such as a missing network-state permission, is logged and reported as
        // offline.
        try {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); // connectivity check
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = false;

            // A network must be both available and connected; one that is only connecting counts
            // as offline.
            if (activeNetwork != null &&
                    activeNetwork.isAvailable() &&
                    activeNetwork.isConnected()) {
                isConnected = true;
            }
            return isConnected;

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return false;
    }


    /**
     * True only when the active network is of Wi-Fi type; no active network or no
     * ConnectivityManager gives false.
     */
    public static boolean isWIFI(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (null != connManager && null != connManager.getActiveNetworkInfo()) {
            int netType = connManager.getActiveNetworkInfo().getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }




    /**
     * Reads files/text/<name> and decrypts it; returns null when the file is missing or cannot be
     * read, and when decryption throws.
     */
    public static String readfromTxt(Activity activity, String name) {
        List<String> data = new ArrayList<>();
        File textFile = new File(activity.getFilesDir() + "/text/", name);
        if(!textFile.exists()) return null;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(textFile));
            String line;
            while ((line = reader.readLine()) != null) {
                data.add(line);
            }
            reader.close();
        } catch (IOException e) {
            return null;
        }
        String text = null;
        Mcrypt mcrypt = new Mcrypt();
        try {
            // List.toString gives "[line1, line2]" and the brackets are cut off, so a one-line
            // file ["ab12"] yields "ab12"; saveTxtfile always writes a single line, so this is the
            // stored hex text.
            text = new String(mcrypt.decrypt(data.toString().substring(1,data.toString().length()-1)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Encrypts text, hex-encodes it and replaces files/text/<name>; null or empty text writes
     * nothing, so an existing file keeps its old content.
     */
    public static void saveTxtfile(Activity activity, String name, String text)
    {
        String encrypted = null;
        if (text != null && !text.isEmpty()) {
            // encrypt
            Mcrypt mcrypt = new Mcrypt();
            try {
                encrypted = Mcrypt.bytesToHex(mcrypt.encrypt(text));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // mkdir creates only this one level, which is enough because getFilesDir already
            // exists.
            File path = new File(activity.getFilesDir(), "text");
            if (!path.exists())
                path.mkdir();
            try {
                File file = new File(path, name);
                // FileWriter without an append flag truncates the file, so each save replaces the
                // previous value.
                FileWriter writer = new FileWriter(file);
                writer.append(encrypted);
                writer.flush();
                writer.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same as saveTxtfile but writes to the books folder, which readBookTitle reads.
     */
    public static void saveBookTitle(Activity activity, String name, String text)
    {
        String encrypted = null;
        if (text != null && !text.isEmpty()) {
            // encrypt
            Mcrypt mcrypt = new Mcrypt();
            try {
                encrypted = Mcrypt.bytesToHex(mcrypt.encrypt(text));
            } catch (Exception e) {
                e.printStackTrace();
            }

            File path = new File(activity.getFilesDir(), "books");
            if (!path.exists())
                path.mkdir();
            try {
                File file = new File(path, name);
                FileWriter writer = new FileWriter(file);
                writer.append(encrypted);
                writer.flush();
                writer.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Differs from readfromTxt in one case: a read error gives "" here instead of null, while a
     * missing file still gives null.
     */
    public static String readBookTitle(Activity activity, String name) {
        List<String> data = new ArrayList<>();
        File textFile = new File(activity.getFilesDir() + "/books/", name);
        if(!textFile.exists()) return null;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(textFile));
            String line;
            while ((line = reader.readLine()) != null) {
                data.add(line);
            }
            reader.close();
        } catch (IOException e) {
            return "";
        }
        String text = null;
        Mcrypt mcrypt = new Mcrypt();
        try {
            text = new String(mcrypt.decrypt(data.toString().substring(1,data.toString().length()-1)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    //save extra settings to files
    public static void saveExtra(Activity activity, String command, boolean enable)
    {
        // Expects the extra file to exist and hold single-character flags split by ";", for
        // example "1;0;1;0", so flag k sits at character 2k.
        String extra = storageExtra(activity, "all");

        switch (command) {
            case "facedown":
                // Replaces character 0 (field 0): "1;0;1;0" with enable false becomes "0;0;1;0".
                extra = extra.substring(0, 0) + (enable ? "1" : "0") + extra.substring(1);
                saveTxtfile(activity, "extra", extra);
                break;

            case "sleepmode":
                // Character 2 is field 1, which storageExtra reads for sleepmode.
                extra = extra.substring(0, 2) + (enable ? "1" : "0") + extra.substring(3);
                saveTxtfile(activity, "extra", extra);
                break;

            case "endChapter":
                // Character 6 is field 3, the endChapter field in storageExtra.
                extra = extra.substring(0, 6) + (enable ? "1" : "0") + extra.substring(7);
                saveTxtfile(activity, "extra", extra);
                break;

            case "rewind":
                // Character 4 is field 2, the rewind field in storageExtra.
                extra = extra.substring(0, 4) + (enable ? "1" : "0") + extra.substring(5);
                saveTxtfile(activity, "extra", extra);
                break;

            case "foldername":

                // Count the occurrences of ";" character
                int count = extra.split("\\;", -1).length - 1;

                // Older files have four fields; the fifth is appended, turning "1;0;1;0" into
                // "1;0;1;0;1". Otherwise character 8 is replaced and anything after it is dropped.
                if (count == 3) {
                    extra = extra + ";" + (enable ? "1" : "0");
                }
                else {
                    extra = extra.substring(0, 8) + (enable ? "1" : "0");
                }
                saveTxtfile(activity, "extra", extra);
                break;
        }
    }

    //get extra settings from files
    public static String storageExtra(Activity activity, String command)
    {
        // Each case reads and decrypts the file again; "all" or any unknown command returns the
        // whole decrypted text.
        switch (command) {
            case "facedown":
                return readfromTxt(activity, "extra").split(";")[0];

            case "sleepmode":
                return readfromTxt(activity, "extra").split(";")[1];

            case "endChapter":
                return readfromTxt(activity, "extra").split(";")[3];

            case "rewind":
                return readfromTxt(activity, "extra").split(";")[2];

            case "foldername":

                // Count the occurrences of ";" character
                int count = readfromTxt(activity, "extra").split("\\;", -1).length - 1;

                if (count >= 4) {
                    // Field 4 exists only once saveExtra has written the foldername flag; with
                    // fewer fields the switch breaks out and the whole text is returned.
                    return readfromTxt(activity, "extra").split(";")[4];
                }
                break;
        }
        return readfromTxt(activity, "extra");
    }

    /**
     * fileName is resolved against the root of the files directory, so a name like "text/extra"
     * reaches a file inside a subfolder.
     */
    public static void removeFile(Activity activity, String fileName)
    {
        File myFile = new File(activity.getFilesDir(), fileName);
        if (myFile.exists()) {
            myFile.delete();
        }
    }

    /**
     * download the picture and save it as JPEG into the img folder
     */
    public static void saveImage(Activity myact, String url, final String resultFileJpg) {

        // Glide loads the bitmap asynchronously with no disk caching, so this method returns
        // before the file is written; the save happens in onResourceReady.
        Glide.with(myact).asBitmap().load(url).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap myBitmap, Transition<? super Bitmap> transition) {
                        File path = new File(myact.getFilesDir(), "img");
                        if(!path.exists())
                            path.mkdirs();
                        File imageFile = new File(path, resultFileJpg);
                        // An older image with the same name is deleted first, so the new JPEG
                        // fully replaces it.
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(imageFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Quality 100 is the highest JPEG setting.
                            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Nothing is held from the bitmap after saving, so there is nothing to release
                    // here.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });


    }

    public void deleteImage(String fileName){
        // Context.deleteFile works on the root of this Activity's files directory.
        this.deleteFile(fileName);
    }

    /**
     * write notice to the server
     */
    public static String writeNotice(String urlDL, String nazov, String aliasMD5, String PK, int verzia)
    {
        // The path is built from the MD5 hex of a fixed string followed by bracketed fields, so
        // nazov "x", aliasMD5 "a", PK "k" and verzia 1 give base + "/<hash>/[x][a][k][1]"; the
        // fields are sent as POST with no body.
        URL urlFile = createUrl(urlDL +"/"+md5("ALIAS_SECRET_PLACEHOLDER")+"/["+nazov+"]["+aliasMD5+"]["+PK+"]["+verzia+"]");
        String jsonResponse = null;
        // Perform HTTP request to the URL and receive a JSON response back
        try {
            jsonResponse = makeHttpRequest(urlFile, "POST");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Problem making the HTTP request.", e);
        }

        // Null if the connection was refused; otherwise the body, or "" on any failure.
        return jsonResponse;
    }

    /**
     * write payment to the server
     */
    public static String writePayment(String urlDL, String verifiedPurchase, String aliasMD5, String PK, String purchaseToken, int verzia)
    {
        // Same URL shape as writeNotice with five bracketed fields: purchase flag, alias, key,
        // token and version.
        URL urlFile = createUrl(String.valueOf(urlDL +"/"+md5("ALIAS_SECRET_PLACEHOLDER")+"/["+verifiedPurchase+"]["+aliasMD5+"]["+PK+"]["+purchaseToken+"]["+verzia+"]"));
        String jsonResponse = null;
        // Perform HTTP request to the URL and receive a JSON response back
        try {
            jsonResponse = makeHttpRequest(urlFile, "POST");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Problem making the HTTP request.", e);
        }

        return jsonResponse;
    }

    /**
     * Return MD5 sum
     */
    public static String md5(final String s) {
        // Returns the 32-character lowercase hex MD5 of s, or null if the platform has no MD5.
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes(),0,s.length());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" instead of
                // "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // One-digit values get a leading zero: byte 0x0A gives "a", then "0a", which keeps
                // every byte at two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Sends a HEAD request with redirects off, so only a direct 200 counts; a 301 or 302 gives
     * false, as do a malformed URL and network errors.
     */
    public static boolean webExists(String urlAddressWeb){
        try {
            HttpURLConnection con =
                    (HttpURLConnection) new URL(urlAddressWeb).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("HEAD");
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (MalformedURLException e) {
            Log.e(LOG_TAG, "AudioTrackUrl seems to be incorrectly formatted", e);
        }
        catch (IllegalStateException e) {
            Log.e(LOG_TAG, "MediaPlayer is in an illegal state", e);
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "MediaPlayer failed due to exception", e);
        }
        return false;
    }

    public List<String> getImages(String src) {

        // Jsoup fetches synchronously, so these scraping methods must run off the main thread; a
        // failed fetch gives an empty list.
        List<String> images = new ArrayList<String>();

        Elements imageElements= null;
        Document doc = null;
        try {
            doc = Jsoup.connect(src).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc != null) {

                imageElements = doc.select(Statics.GOODREADS_IMAGES);

                int loop = 0;

                // The counter counts every element, including skipped ones, and stops after the
                // 21st, so at most 21 entries are returned.
                for (Element imageElement : imageElements) {
                    // absUrl resolves a relative src against the page address and returns "" when
                    // it cannot.
                    String absoluteUrl = imageElement.absUrl("src");
                    if (absoluteUrl != null && !absoluteUrl.isEmpty()) {
                        images.add(absoluteUrl);
                    }
                    loop++;
                    if (loop > 20) {
                        break;
                    }
                }
        }
        return images;
    }


    //https://www.goodreads.com/search?utf8=%E2%9C%93&q=Clean+Code&search_type=books

    public List<String> getTitlesLinksGoodreads(String src) {

        // Fetches with a 30 s timeout, no redirect following and a browser-like user agent, then
        // collects the absolute href of each GOODREADS_BOOK element, up to 21.
        List<String> links = new ArrayList<String>();

        Elements bookElements= null;
        Document doc = null;
        try {
            doc = Jsoup.connect(src)
                    .timeout(30000)
                    .followRedirects(false)
                    .userAgent("Mozilla/5.0")
                    .get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc != null) {

            bookElements = doc.select(Statics.GOODREADS_BOOK);

            int loop = 0;

            for (Element bookElement : bookElements) {
                String absoluteUrl = bookElement.absUrl("href");
                if (absoluteUrl != null && !absoluteUrl.isEmpty()) {
                    links.add(absoluteUrl);
                }
                loop++;
                if (loop > 20) {
                    break;
                }
            }
        }
        return links;
    }

    /**
     * Uses the same selector as getTitlesLinksGoodreads but keeps each element's full outer HTML;
     * html2text can reduce it to plain text. It makes its own fetch, so its list is built
     * independently of the links list.
     */
    public List<String> getTitlesGoodreads(String src) {

        List<String> titles = new ArrayList<String>();

        Elements titleElements= null;
        Document doc = null;
        try {
            doc = Jsoup.connect(src)
                    .timeout(30000)
                    .followRedirects(false)
                    .userAgent("Mozilla/5.0")
                    .get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc != null) {

            titleElements = doc.select(Statics.GOODREADS_BOOK);

            int loop = 0;

            for (Element titleElement : titleElements) {
                String html = titleElement.outerHtml();
                if (html != null && !html.isEmpty()) {
                    titles.add(html);
                }
                loop++;
                if (loop > 20) {
                    break;
                }
            }
        }
        return titles;
    }

    /**
     * Makes at most two attempts and stops as soon as one finds non-empty text, so the list has
     * zero or one entry; redirects are followed here.
     */
    public List<String> getBookSummaryGoodreads(String src) {

        List<String> summaries = new ArrayList<String>();

        Element summaryElement= null;

        Document doc = null;
        for (int i = 0; i < 2 ; i++) {
            try {
                doc = Jsoup.connect(src)
                    .timeout(30000)
                    .userAgent("Mozilla/5.0")
                    .get();

                // Only the first matching element is used.
                summaryElement = doc.select(Statics.GOODREADS_SUMMARY).first();
                if (summaryElement != null && summaryElement.text().length() > 0)
                    summaries.add(summaryElement.text());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (summaries.size() > 0)
                break;
        }
        return summaries;
    }

    /*
     * Cleeaned up html tag
     */
    public static String html2text(String html) {
        // Parses the fragment and returns only its text, with tags removed and entities decoded.
        return Jsoup.parse(html).text();
    }

    /**
     * Rewrites the size segment of the image URL before downloading, then hands it to saveImage.
     */
    public void saveImageFromUrl(Activity activity, String urlToSave, String resultFileJpg) {

        // replace the size suffix
        Pattern pattern = Pattern.compile("_(.*)_");
        // The greedy pattern spans from the first to the last underscore: "cover._SX50_.jpg"
        // matches "_SX50_" and becomes "cover._SY500_.jpg", but "a_b_c_d" would replace "_b_c_".
        Matcher matcher = pattern.matcher(urlToSave);
        boolean matchFound = matcher.find();


        if (matchFound) {
            // Get the whole match
            Log.d("WEBX urlToSave1:", matcher.group(0));
            urlToSave = urlToSave.replace(Objects.requireNonNull(matcher.group(0)), "_SY500_");
        }
        Log.d("WEBX urlToSave2:",urlToSave);

        saveImage(activity, urlToSave, resultFileJpg);
    }

    /**
     * Returns the Wi-Fi IPv4 address as dotted text, or null if anything throws.
     */
    public String getLocalIpAddress(){
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            // The int holds the lowest byte as the first octet: 0x0101A8C0 gives 192.168.1.1. The
            // mask after each shift drops sign bits, including for the top byte.
            return (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "."
                    + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // SharedPreferences encrypted with an AES256-GCM master key
    public static SharedPreferences getEncryptedSharedPreferences(Context context) throws GeneralSecurityException, IOException {
        // The master key is kept in the Android Keystore; each call builds a new key handle and
        // preferences object over the same file.
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        // Key names use deterministic AES256-SIV so the same name always maps to the same stored
        // entry; values use AES256-GCM.
        return EncryptedSharedPreferences.create(
                context,
                "secret_shared_prefs_file",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * Posts one usage notice on a background thread through writeNotice; like any AsyncTask it can
     * be executed only once.
     */
    public static class WriteRemoteServerTask extends AsyncTask<String, Void, String> {
        private String baseUrl;
        private String info;
        private String tag;

        // constructor
        public WriteRemoteServerTask(String baseUrl, String info, String tag) {
            this.baseUrl  = baseUrl;
            this.info  = info;
            this.tag  = tag;
        }

        @Override
        protected String doInBackground(String... params) {

            // Prefixes the ads state, so info "open" with ads on is sent as "(+)open".
            info = "(" + ((MainActivity.ads == true) ? "+" : "-") + ")" + info;

            // The alias field is Server.bLogin plus "(52)", the tag goes in the PK slot and the
            // version is fixed at 1.
            return writeNotice(baseUrl, info, Server.bLogin + "(52)", tag, 1);
        }
        /**
         * The server reply is ignored.
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }

    static public void writeStatistics(String baseUrl, String info, String tag)
    {
        // Fire and forget; AsyncTask.execute has to be called from the main thread.
        WriteRemoteServerTask task = new WriteRemoteServerTask(baseUrl, info, tag);
        // async start.. doInBackground()
        task.execute();
    }
}
