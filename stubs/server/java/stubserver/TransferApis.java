// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file answers Upload/PhotoUpload (multipart), Download,
// the /fbdownload/ links and Thumb.
package stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TransferApis {
    private final StorageServer srv;
    private final Vfs vfs;

    TransferApis(StorageServer srv) {
        this.srv = srv;
        this.vfs = srv.vfs;
    }

    /** Upload and PhotoUpload "upload". The thumb_* parts of PhotoUpload are accepted and not kept
     *  (Thumb makes its own). */
    Object upload(ApiRequest r) throws ApiException, IOException {
        Multipart.FilePart file = r.files.get("file");
        if (file == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        String folder = r.version >= 2 ? r.path("path") : r.path("dest_folder_path");
        if (folder == null) {
            folder = r.has("path") ? r.path("path") : r.path("dest_folder_path");
        }
        if (folder == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        String name = file.filename;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        FileApis.checkName(name);
        Path dir = vfs.local(folder);
        if (!Files.isDirectory(dir)) {
            if (r.bool("create_parents", false) && !Files.exists(dir)) {
                Files.createDirectories(dir);
            } else {
                throw new ApiException(ApiException.NOT_FOUND);
            }
        }
        Path target = dir.resolve(name);
        String ow = r.str("overwrite");
        ow = ow == null ? "" : ow.trim().toLowerCase();
        boolean skipped = false;
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            switch (ow) {
                case "true":
                case "overwrite":
                    if (Files.isDirectory(target)) {
                        throw new ApiException(ApiException.FILE_EXISTS);
                    }
                    break;
                case "false":
                case "skip":
                    skipped = true;
                    break;
                case "rename":
                    target = Vfs.uniqueName(target);
                    break;
                default:
                    throw new ApiException(ApiException.FILE_EXISTS);
            }
        }
        synchronized (srv.settings()) {
            if (srv.settings().failUploads > 0) {
                srv.settings().failUploads--;
                throw new ApiException(ApiException.DISK_IO);
            }
        }
        srv.holdWhileAsked(() -> false);
        if (!skipped) {
            Files.move(file.temp, target, StandardCopyOption.REPLACE_EXISTING);
            try {
                // Temp files are created owner-only; give the upload the usual file mode.
                Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-r--r--"));
            } catch (UnsupportedOperationException ignore) {
            }
            long mtime = r.num("mtime", 0);
            if (mtime > 0) {
                // The app sends milliseconds; a value that can only be seconds is taken as such.
                if (mtime < 100_000_000_000L) {
                    mtime *= 1000;
                }
                Files.setLastModifiedTime(target, FileTime.fromMillis(mtime));
            }
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("file", target.getFileName().toString());
        d.put("path", vfs.sharePath(target));
        d.put("skipped", skipped);
        return d;
    }

    /** Download "download": GET (download manager, query params) or POST (document provider). */
    Object download(ApiRequest r) throws ApiException, IOException {
        List<Path> items = downloadItems(r);
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < srv.settings().delayDownloadsMillis) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        boolean attachment = !"open".equalsIgnoreCase(r.str("mode", "open"));
        sendItems(r, items, attachment);
        return ApiRequest.HANDLED;
    }

    private List<Path> downloadItems(ApiRequest r) throws ApiException {
        String raw = r.first("path");
        if (raw == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        // The download request always says version 1, but the app sends the path unescaped when
        // it negotiated version 2, and the document provider never escapes it: try the value as
        // sent first, then the v1 reading.
        List<Path> items = new ArrayList<>();
        String plain = ApiRequest.unquote(raw);
        if (!plain.startsWith("[")) {
            try {
                items.add(vfs.existing(plain));
                return items;
            } catch (ApiException ignore) {
            }
        }
        for (String p : r.paths("path")) {
            items.add(vfs.existing(p));
        }
        if (items.isEmpty()) {
            throw new ApiException(ApiException.NOT_FOUND);
        }
        return items;
    }

    private void sendItems(ApiRequest r, List<Path> items, boolean attachment) throws IOException {
        if (items.size() == 1 && !Files.isDirectory(items.get(0))) {
            Path f = items.get(0);
            long cut = srv.settings().cutFullDownloadsAfter;
            if (cut >= 0 && r.ex.getRequestHeaders().getFirst("Range") == null && cut < Files.size(f)) {
                sendCut(r, f, cut);
                return;
            }
            Http.sendFile(r.ex, f, attachment, f.getFileName().toString());
        } else {
            String name = items.size() == 1 ? items.get(0).getFileName() + ".zip" : "download.zip";
            Http.sendZip(r.ex, items, name, attachment);
        }
    }

    /** Announces the whole file but sends only its first bytes, then drops the connection. */
    private static void sendCut(ApiRequest r, Path f, long cut) throws IOException {
        r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        r.ex.sendResponseHeaders(200, Files.size(f));
        OutputStream os = r.ex.getResponseBody();
        try (InputStream in = Files.newInputStream(f)) {
            os.write(in.readNBytes((int) cut));
            os.flush();
        }
        // Closing the exchange (not the body stream first) with fewer bytes than announced makes
        // the HTTP server close the connection; closing the body stream first would leave it open
        // and the client waiting for the rest.
        r.ex.close();
    }

    /** GET /fbdownload/<name>?dlink=<hex of the path>&_sid=<sid>&mode=open|download. */
    void fbdownload(ApiRequest r) throws ApiException, IOException {
        String dlink = r.first("dlink");
        if (dlink == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        dlink = ApiRequest.unquote(dlink.trim());
        List<Path> items = new ArrayList<>();
        for (String one : dlink.split(",")) {
            items.add(vfs.existing(hexToPath(one)));
        }
        boolean attachment = "download".equalsIgnoreCase(ApiRequest.unquote(r.first("mode") == null ? "open" : r.first("mode")));
        sendItems(r, items, attachment);
    }

    static String hexToPath(String hex) throws ApiException {
        if (hex.length() % 2 != 0) {
            throw new ApiException(ApiException.INVALID_PARAMETER);
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new ApiException(ApiException.INVALID_PARAMETER);
            }
            b[i] = (byte) (hi * 16 + lo);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Thumb "get": a JPEG scaled from the image (longest side 120/320/1280 for small/medium/large). */
    Object thumb(ApiRequest r) throws ApiException, IOException {
        String raw = r.first("path");
        if (raw == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        Path f;
        try {
            f = vfs.existing(ApiRequest.unquote(raw));
        } catch (ApiException e) {
            f = vfs.existing(r.path("path"));
        }
        if (Files.isDirectory(f)) {
            throw new ApiException(ApiException.INVALID_PARAMETER);
        }
        String size = r.str("size", "small").toLowerCase();
        int max = size.equals("large") || size.equals("xl") ? 1280 : size.equals("medium") ? 320 : 120;
        BufferedImage src;
        try {
            src = ImageIO.read(f.toFile());
        } catch (IOException | RuntimeException e) {
            src = null;
        }
        if (src == null) {
            // Not an image ImageIO can read (video, HEIC, ...).
            throw new ApiException(ApiException.INVALID_PARAMETER);
        }
        int w = src.getWidth();
        int h = src.getHeight();
        double scale = Math.min(1.0, (double) max / Math.max(w, h));
        int tw = Math.max(1, (int) Math.round(w * scale));
        int th = Math.max(1, (int) Math.round(h * scale));
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, tw, th);
        g.drawImage(src, 0, 0, tw, th, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bos);
        Http.send(r.ex, 200, "image/jpeg", bos.toByteArray());
        return ApiRequest.HANDLED;
    }
}
