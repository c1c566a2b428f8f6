// Stand-in for the TRIPcof/TRIPview document filters: text and property extraction from plain-text and HTML
// documents, and their HTML and MHT renditions with highlighted words. Used by the server's document requests
// (Docs) and by the stand-ins for bin/tvextract and bin/tvconvert (CofTool). Other formats are refused.
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Cof {
    /** ERROR RC of a document the filters cannot read. */
    public static final int RC_FORMAT = 10415;

    /** An extracted document: its source, text paragraphs and properties. */
    public static final class Doc {
        public final String source, name;
        public final boolean html;
        public final List<String> paragraphs = new ArrayList<>();
        public final SortedMap<String, String> props = new TreeMap<>();

        Doc(String source, String name, boolean html) {
            this.source = source;
            this.name = name == null ? "" : name;
            this.html = html;
        }

        /** The text as one value: the paragraphs on lines of their own (as HITVECTOR_REQ joins a text field). */
        public String text() {
            return String.join("\n", paragraphs);
        }
    }

    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern BLOCK = Pattern.compile("(?i)</?(p|div|h[1-6]|li|ul|ol|tr|table|title|pre|blockquote|body)\\b[^>]*>|<br\\s*/?>");
    private static final Pattern META = Pattern.compile("(?i)<meta\\s+name\\s*=\\s*\"([^\"]*)\"\\s+content\\s*=\\s*\"([^\"]*)\"");

    private Cof() {
    }

    /** Reads a plain-text or HTML document (UTF-8); other content is refused with RC_FORMAT. */
    public static Doc extract(byte[] data, String name) throws TripError {
        String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            s = null;
        }
        if (s == null || s.chars().anyMatch(c -> c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f'))
            throw new TripError(RC_FORMAT, "Document format not supported by the text filter: " + (name == null ? "" : name));
        if (s.startsWith("\uFEFF"))
            s = s.substring(1);
        String lower = (name == null ? "" : name).toLowerCase(Locale.ROOT);
        boolean html = lower.endsWith(".htm") || lower.endsWith(".html") || s.matches("(?is)\\s*(<!doctype html|<html).*");
        Doc d = new Doc(s, name, html);
        String text = s;
        d.props.put("Format", html ? "text/html" : "text/plain");
        d.props.put("Size", String.valueOf(data.length));
        if (html) {
            Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(s);
            if (t.find())
                d.props.put("Title", unescape(t.group(1)).trim());
            for (Matcher m = META.matcher(s); m.find();)
                d.props.put(unescape(m.group(1)), unescape(m.group(2)));
            text = s.replaceAll("(?is)<!--.*?-->|<(script|style|head)\\b.*?</\\1\\s*>", " ");
            text = unescape(TAG.matcher(BLOCK.matcher(text).replaceAll("\n\n")).replaceAll(""));
        }
        for (String p : text.replace("\r", "").split("\n\\s*\n")) {
            p = p.replaceAll("\\s+", " ").trim();
            if (!p.isEmpty())
                d.paragraphs.add(p);
        }
        return d;
    }

    /** The words of text at the given (offset, length) pairs. */
    public static List<String> words(String text, int[] hits) {
        List<String> w = new ArrayList<>();
        for (int i = 0; hits != null && i + 1 < hits.length; i += 2)
            if (hits[i] >= 0 && hits[i] + hits[i + 1] <= text.length())
                w.add(text.substring(hits[i], hits[i] + hits[i + 1]));
        return w;
    }

    /** The HTML rendition: an HTML document as it is, a text document as paragraphs; the words are highlighted. */
    public static String html(Doc d, Collection<String> words) {
        Pattern hit = null;
        if (words != null && !words.isEmpty()) {
            StringBuilder alt = new StringBuilder();
            for (String w : words)
                alt.append(alt.length() > 0 ? "|" : "").append(Pattern.quote(w));
            hit = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])(" + alt + ")(?![\\p{L}\\p{N}])");
        }
        StringBuilder out = new StringBuilder();
        if (d.html) {
            int body = d.source.toLowerCase(Locale.ROOT).indexOf("<body");
            Matcher m = TAG.matcher(d.source);
            int at = 0;
            while (m.find()) {
                out.append(at < body ? d.source.substring(at, m.start()) : mark(d.source.substring(at, m.start()), hit, false));
                out.append(m.group());
                at = m.end();
            }
            return out.append(mark(d.source.substring(at), hit, false)).toString();
        }
        out.append("<html><head><meta charset=\"utf-8\"><title>").append(escape(d.name))
            .append("</title><style>.hit{background-color:yellow}</style></head><body>");
        for (String p : d.paragraphs)
            out.append("<p>").append(mark(p, hit, true)).append("</p>");
        return out.append("</body></html>").toString();
    }

    /** The MHT rendition: the HTML rendition as a MIME archive. */
    public static String mht(Doc d, Collection<String> words) {
        String b = "----=_NextPart_TRIPcof_standin";
        return "MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"" + b + "\"; type=\"text/html\"\r\n\r\n--" + b
            + "\r\nContent-Type: text/html; charset=\"utf-8\"\r\nContent-Transfer-Encoding: 8bit\r\nContent-Location: file:///"
            + (d.name.isEmpty() ? "document" : d.name.replaceAll(".*[/\\\\]", "")) + ".htm\r\n\r\n" + html(d, words) + "\r\n--" + b + "--\r\n";
    }

    private static String mark(String s, Pattern hit, boolean esc) {
        if (hit == null)
            return esc ? escape(s) : s;
        StringBuilder out = new StringBuilder();
        Matcher m = hit.matcher(s);
        int at = 0;
        while (m.find()) {
            String before = s.substring(at, m.start()), word = m.group();
            out.append(esc ? escape(before) : before).append("<span class=\"hit\">").append(esc ? escape(word) : word).append("</span>");
            at = m.end();
        }
        return out.append(esc ? escape(s.substring(at)) : s.substring(at)).toString();
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        Matcher m = Pattern.compile("&(#[0-9]{1,6}|#x[0-9a-fA-F]{1,5}|[a-z]+);").matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1), r;
            if (e.startsWith("#"))
                r = new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            else
                r = switch (e) {
                    case "amp" -> "&";
                    case "lt" -> "<";
                    case "gt" -> ">";
                    case "quot" -> "\"";
                    case "apos" -> "'";
                    case "nbsp" -> " ";
                    default -> m.group();
                };
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        return m.appendTail(out).toString();
    }
}
