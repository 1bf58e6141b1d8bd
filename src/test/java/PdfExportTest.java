/*
 * Checks the PDFs that list and report exports write, by reading back the text strings drawn on
 * each page. The two export tests load the sample data into Start, run only the step of the wanted
 * kind, and take the file URL from the line that step returns. pdfText joins every page's string
 * operands, decoded as UTF-16BE and each followed by '|', so the assertions are substring checks
 * on that text. The header test builds a two-page PDF directly with a right-to-left
 * PdfHeaderFooter page event. The last test widens the first step's columns and switches the
 * shared request language to Arabic for one export, restoring Chinese afterwards.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PRTokeniser;
import com.lowagie.text.pdf.PdfWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.mvc.export.PdfHeaderFooter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The list and report exporters write the given headers and rows into a PDF. */
class PdfExportTest {

    /**
     * Each call reads and parses examples/data.json again, relative to the working directory, so a
     * caller may change the returned object without affecting later calls.
     */
    static JSONObject data() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/data.json")), "UTF-8"));
    }

    /** The text strings of every page; the CJK font's UniGB-UCS2-H encoding stores them as UTF-16BE. */
    static String pdfText(String url) throws Exception {
        // Paths.get(URI) needs a file: URI here, so the url must be a file URI string such as the
        // one an export step returns.
        PdfReader reader = new PdfReader(Files.readAllBytes(Paths.get(URI.create(url))));
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // PdfReader numbers pages from 1; the tokeniser walks the raw content stream, where
            // the drawn text appears as string tokens.
            PRTokeniser tokens = new PRTokeniser(reader.getPageContent(page));
            while (tokens.nextToken()) {
                if (tokens.getTokenType() == PRTokeniser.TK_STRING) {
                    // PRTokeniser gives one char per raw byte, so ISO-8859-1 turns the chars back
                    // into the same bytes, which UTF-16BE then pairs: bytes 0x00 0x41 become "A".
                    // Strings drawn in a one-byte font decode into other characters, so the tests
                    // only find text drawn with the CJK font.
                    byte[] bytes = tokens.getStringValue().getBytes(StandardCharsets.ISO_8859_1);
                    text.append(new String(bytes, StandardCharsets.UTF_16BE)).append('|');
                }
            }
        }
        return text.toString();
    }

    /**
     * Only the first step whose name equals kind is run, without the steps before it; if no step
     * matches, the AssertionError names the kind.
     */
    private static String export(String kind) throws Exception {
        JSONObject data = data();
        Start start = new Start();
        start.load(data);
        for (Object step : data.getJSONArray("steps")) {
            if (kind.equals(((JSONArray) step).getString(0))) {
                // The first returned line has the form "pdf: <url>"; dropping its five-character
                // prefix leaves the URL that pdfText reads.
                return pdfText(start.step((JSONArray) step).get(0).substring("pdf: ".length()));
            }
        }
        throw new AssertionError(kind);
    }

    @Test
    void listPdfHoldsHeadersRowsAndTotal() throws Exception {
        String text = export("exportList");
        // The footer strings "打印人：admin" and "第 1 页/共 1 页" show that the footer names the context
        // user and that the whole list fits on one page.
        for (String expected : new String[] {"Bills", "Bill no", "Customer", "Amount", "SO-001", "Globex", "Initech",
            "合计", "242.75", "打印人：admin", "第 1 页/共 1 页"}) {
            assertTrue(text.contains(expected), expected + " in " + text);
        }
    }

    @Test
    void reportPdfHoldsGroupedHeadersAndRows() throws Exception {
        String text = export("exportReport");
        for (String expected : new String[] {"Trade", "Bill no", "Customer", "Amount", "SO-003", "Acme", "80"}) {
            assertTrue(text.contains(expected), expected + " in " + text);
        }
    }

    @Test
    void titleHandlerDrawsTheSameRightToLeftHeaderOnEveryPage() throws Exception {
        Path file = Files.createTempFile("header", ".pdf");
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, Files.newOutputStream(file));
        // The header text mixes Latin with right-to-left characters, so the rtl direction set on
        // the next line decides how the title is laid out.
        PdfHeaderFooter headerFooter = new PdfHeaderFooter("Report \u05e9\u05dc\u05d5\u05dd", 16, 12, PageSize.A4);
        headerFooter.setLayoutDirect("rtl");
        writer.setPageEvent(headerFooter);
        document.open();
        document.add(new Paragraph("1"));
        document.newPage();
        document.add(new Paragraph("2"));
        document.close();
        // Splitting on '|' gives one entry per drawn string; keeping those containing "Report"
        // should leave one header per page, and equal entries show both pages drew it identically.
        String[] headers = Arrays.stream(pdfText(file.toUri().toString()).split("\\|"))
            .filter(t -> t.contains("Report")).toArray(String[]::new);
        assertEquals(2, headers.length, Arrays.toString(headers));
        assertEquals(headers[0], headers[1]);
    }

    @Test
    void rightToLeftBandsWriteEachColumnOnce() throws Exception {
        // The spec object is taken from a separate parse of the data from the one Start loads, so
        // changing its columns affects only this export.
        JSONObject spec = (JSONObject) data().getJSONArray("steps").getJSONArray(0).get(1);
        JSONArray columns = new JSONArray();
        for (int i = 1; i <= 9; i++) {
            // All nine columns read billno and are 300px wide, so only their captions C1 to C9
            // tell them apart in the output.
            columns.add(JSON.parseArray("[\"billno\", \"C" + i + "\", \"300px\"]"));
        }
        spec.put("columns", columns);
        Start start = new Start();
        start.load(data());
        // RequestContext.get() returns one shared instance, so the language set here would carry
        // into later tests; the finally block puts zh_CN back.
        RequestContext.get().setLang(Lang.ar_SA);
        try {
            String text = pdfText(start.exportList(spec));
            for (int i = 1; i <= 9; i++) {
                // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus
                // one is the number of "|Ci|" matches: "a|C1|b|C1|" gives 3 pieces, meaning 2. The
                // surrounding bars stop "C1" from matching inside a longer string.
                assertEquals(1, text.split("\\|C" + i + "\\|", -1).length - 1, "C" + i + " in " + text);
            }
        } finally {
            RequestContext.get().setLang(Lang.zh_CN);
        }
    }
}
