// Stand-in for a Synology NAS: the DSM Web API subset the app calls (API info, Auth with two-factor and
// device tokens, FileStation List and Download) plus pingpong.cgi, serving a local folder whose sub-folders are the shares.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HttpStandin.Reply;
import standin.HttpStandin.Request;

import static standin.HttpStandin.map;

public class NasStandin implements HttpStandin.Handler {

    private static final Map<String, Object> APIS = map(
            "SYNO.API.Auth", map("maxVersion", 6, "minVersion", 1, "path", "auth.cgi"),
            "SYNO.FileStation.List", map("maxVersion", 2, "minVersion", 1, "path", "entry.cgi"),
            "SYNO.FileStation.Download", map("maxVersion", 2, "minVersion", 1, "path", "entry.cgi"));
    private static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "m4a", "audio/mp4",
            "m4b", "audio/mp4", "ogg", "audio/ogg", "flac", "audio/flac", "wav", "audio/wav",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif");

    /** Every request received, as "METHOD target". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File root;
    // user name -> {password, two-factor code or null}
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** users: "name:password" or "name:password:otpcode" for two-factor. */
    public NasStandin(File root, String... users) {
        this.root = root;
        for (String user : users) {
            String[] parts = user.split(":", 3);
            if (parts.length >= 2) this.users.put(parts[0], new String[]{parts[1], parts.length > 2 ? parts[2] : null});
        }
    }

    @Override
    public Reply handle(Request r) {
        requests.add(r.method + " " + r.target);
        if (r.path.equals("/webman/pingpong.cgi")) {
            return Reply.json(map("boot_done", true, "disk_hibernation", false, "success", true));
        }
        String api = r.param("api"), method = r.param("method");
        if (!r.path.startsWith("/webapi/") || api == null) return Reply.text(404, "text/plain", "Not Found");
        // Only the three APIs in APIS are reported, whereas SYNO.API.Info on a real DSM lists
        // every API the box offers.
        if (api.equals("SYNO.API.Info")) return info(r.param("query"));
        if (!APIS.containsKey(api)) return error(102);
        if (api.equals("SYNO.API.Auth")) {
            if ("login".equals(method)) return login(r);
            if (!"logout".equals(method)) return error(103);
            sessions.remove(unquote(r.param("_sid")));
            return Reply.json(map("success", true));
        }
        if (!sessions.containsKey(unquote(r.param("_sid")))) return error(119);
        if (api.equals("SYNO.FileStation.Download")) {
            if (!"download".equals(method)) return error(103);
            // Only one path is taken from the brackets, whereas DSM's Download accepts a list of
            // paths and sends several files as one zip.
            return download(unquote(r.params.getOrDefault("path", "").replaceAll("^\\[|\\]$", "")), r.headers.get("range"));
        }
        if ("list".equals(method)) return list(r);
        if (!"list_share".equals(method)) return error(103);
        List<Object> shares = new ArrayList<>();
        // Every sub-folder of root becomes a share, sorted by name, and offset, limit, sort and
        // additional are ignored, although DSM's list_share accepts them.
        for (File share : sorted(root)) {
            if (share.isDirectory()) shares.add(map("isdir", true, "name", share.getName(), "path", "/" + share.getName()));
        }
        return ok(map("offset", 0, "shares", shares, "total", shares.size()));
    }

    private Reply info(String query) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String name : (query == null ? "ALL" : query).split(",")) {
            if (name.equals("ALL")) data.putAll(APIS);
            else if (APIS.containsKey(name)) data.put(name, APIS.get(name));
        }
        return ok(data);
    }

    private Reply login(Request r) {
        String[] user = users.get(r.param("account"));
        if (user == null || !user[0].equals(r.param("passwd"))) return error(400);
        String did = null;
        if (user[1] != null && !r.param("account").equals(devices.get(r.params.getOrDefault("device_id", "")))) {
            String otp = r.param("otp_code");
            if (otp == null || otp.isEmpty()) return error(403);
            if (!otp.equals(user[1])) return error(404);
            if ("yes".equals(r.param("enable_device_token"))) {
                did = token();
                devices.put(did, r.param("account"));
            }
        }
        String sid = token();
        sessions.put(sid, r.param("account"));
        return ok(did == null ? map("sid", sid) : map("did", did, "sid", sid));
    }

    private Reply list(Request r) {
        String path = unquote(r.param("folder_path"));
        File dir = resolve(path);
        if (path.isEmpty() || !dir.isDirectory()) return error(408);
        int offset = Integer.parseInt(r.params.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(r.params.getOrDefault("limit", "0"));
        // Of the additional fields, only perm is filled in, whereas DSM's FileStation List can
        // also return size, owner, time, type and real_path.
        boolean perm = r.params.getOrDefault("additional", "").contains("perm");
        // Entries always come sorted by name, whatever sort_by or sort_direction ask for, though
        // DSM honours both.
        File[] all = sorted(dir);
        List<Object> files = new ArrayList<>();
        for (int i = offset; i < all.length && (limit <= 0 || files.size() < limit); i++) {
            Map<String, Object> file = map("isdir", all[i].isDirectory(), "name", all[i].getName(),
                    "path", path.replaceFirst("/$", "") + "/" + all[i].getName());
            if (perm) file.put("additional", map("perm", permissions(all[i])));
            files.add(file);
        }
        return ok(map("files", files, "offset", offset, "total", all.length));
    }

    private Map<String, Object> permissions(File file) {
        int posix = 0;
        try {
            for (PosixFilePermission p : Files.getPosixFilePermissions(file.toPath())) posix |= 1 << (8 - p.ordinal());
        } catch (IOException | UnsupportedOperationException e) {
            posix = 0;
        }
        return map("acl", map("append", file.canWrite(), "del", file.canWrite(), "exec", file.canExecute(),
                "read", file.canRead(), "write", file.canWrite()), "is_acl_mode", false,
                "posix", Integer.parseInt(Integer.toOctalString(posix)));
    }

    private Reply download(String path, String range) {
        File file = resolve(path);
        // A folder is refused here with 408, whereas DSM's Download sends a folder as a zip
        // archive.
        if (path.isEmpty() || !file.isFile()) return error(408);
        String name = file.getName();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
        long size = file.length(), start = 0, end = size - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            if (se[0].isEmpty()) {
                start = Math.max(0, size - Long.parseLong(se[1]));
            } else {
                start = Long.parseLong(se[0]);
                if (!se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            }
            if (start > end) {
                Reply reply = Reply.text(416, "text/plain", "Range Not Satisfiable");
                reply.headers.put("Content-Range", "bytes */" + size);
                return reply;
            }
        }
        Reply reply = Reply.file(file, type, start, end - start + 1);
        reply.headers.put("Accept-Ranges", "bytes");
        if (range != null) {
            reply.status = 206;
            reply.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        return reply;
    }

    private File resolve(String path) {
        return new File(root, path.replaceFirst("^/", ""));
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files;
    }

    // The app sends some values inside %22...%22 and some bare.
    private static String unquote(String value) {
        return value == null ? "" : value.replaceAll("^\"|\"$", "");
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Reply ok(Object data) {
        return Reply.json(map("data", data, "success", true));
    }

    private static Reply error(int code) {
        return Reply.json(map("error", map("code", code), "success", false));
    }
}
