// Stand-in for the app's REST backend: measurements, spirometry results, the PDF report,
// fitness summaries, haemodialysis and the home feed computed from them.
package backend;

import backend.BackendServer.Account;
import backend.BackendServer.Reply;
import backend.BackendServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import static backend.BackendServer.*;

final class HealthApi {
    /** Measurement keys that describe a reading rather than hold a measured value. */
    static final Set<String> META = Set.of("id", "uid", "order", "publish", "created", "modified", "patient",
            "patient_condition", "condition_name", "time", "location_type", "source", "source_data", "location_coordinates");
    /** Home feed list key, then the measurement fields each of its entries must hold. */
    private static final String[][] FEED = {{"blood_pressures", "bp_systolic", "bp_diastolic"}, {"kidney_functions", "gfr"},
            {"cni_troughs", "cni_trough"}, {"creatinines", "creatinine"}, {"weights", "weight"}, {"pulse_ox", "pulse_ox"},
            {"heart_rates", "heart_rate"}, {"temperature", "temperature"}, {"breathlessness", "breathlessness"},
            {"dyspnea", "dyspnea"}, {"sputum_volume", "sputum_volume"}, {"fvc", "fvc"}, {"fev1", "fev1"},
            {"fev1_fvc", "fev1_fvc"}, {"fev25_75", "fev25_75"}, {"pef", "pef"}, {"psa", "psa"}, {"phosphates", "phosphate"}};
    private final BackendServer s;
    private final CareApi care;

    HealthApi(BackendServer s, CareApi care) {
        this.s = s;
        this.care = care;
        s.on("POST", "api/patient_measurement/", this::postMeasurement);
        s.on("GET", "api/patient_measurement/", this::page);
        s.on("GET", "api/patient_measurement/fitness_summary/", r -> fitness(r.acct(), parseDate(r.q("date")), r.q("source")));
        s.on("GET", "api/patient_measurement/pdf_report/", this::report);
        s.on("GET", "api/patient_measurement/(\\d+)/", r -> find(r.acct(), "measurements", r.id(1)));
        s.on("PATCH", "api/patient_measurement/(\\d+)/", this::patchMeasurement);
        s.on("DELETE", "api/patient_measurement/(\\d+)/", r -> remove(r.acct(), "measurements", r.id(1)));
        s.on("POST", "api/zalsaren/", this::spirometry);
        s.on("GET", "api/home/", this::home);
        s.on("GET", "feed/geo:(-?[\\d.]+);(-?[\\d.]+)/", this::airQuality);
        s.on("GET", "haemodialysis/api/haemodialysis/", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject h : r.acct().list("haemodialysis")) out.add(haemodialysis(r.acct(), h));
            return out;
        });
        s.on("POST", "haemodialysis/api/haemodialysis/", r -> {
            if (!r.acct().list("haemodialysis").isEmpty()) throw fail(400, "non_field_errors", "Haemodialysis settings already exist.");
            return created(saveHaemodialysis(r, null));
        });
        s.on("PATCH", "haemodialysis/api/haemodialysis/(\\d+)/", r -> saveHaemodialysis(r, find(r.acct(), "haemodialysis", r.id(1))));
    }

    // ---- measurement queries ----

    /** The measured (non-meta, non-null) keys of a measurement. */
    static List<String> fields(JsonObject m) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> en : m.entrySet())
            if (!META.contains(en.getKey()) && !en.getKey().startsWith("_") && !en.getValue().isJsonNull()) out.add(en.getKey());
        return out;
    }

    /** Published measurements that still hold a value, newest first. */
    static List<JsonObject> published(Account a) {
        List<JsonObject> out = a.list("measurements").stream()
                .filter(m -> !(m.has("publish") && !isTrue(m, "publish")) && !fields(m).isEmpty())
                .collect(Collectors.toList());
        out.sort(Comparator.comparing((JsonObject m) -> m.get("time").getAsString()).reversed());
        return out;
    }

    /** The newest n published measurements holding all the given fields. */
    static List<JsonObject> latest(Account a, int n, String... keys) {
        return published(a).stream().filter(m -> fields(m).containsAll(Arrays.asList(keys))).limit(n).collect(Collectors.toList());
    }

    static JsonObject latest(Account a, String key) {
        List<JsonObject> l = latest(a, 1, key);
        return l.isEmpty() ? null : l.get(0);
    }

    private static LocalDate day(JsonObject m) { return LocalDate.parse(m.get("time").getAsString().substring(0, 10)); }

    private static void checkNumbers(JsonObject m) {
        for (String k : fields(m)) if (number(m.get(k)) == null) throw fail(400, k, "A valid number is required.");
    }

    private Object postMeasurement(Req r) {
        Account a = r.acct();
        JsonObject b = r.obj(), m = new JsonObject();
        for (Map.Entry<String, JsonElement> en : b.entrySet())
            if (!en.getValue().isJsonNull() && !List.of("id", "uid", "created", "modified", "patient", "patient_condition").contains(en.getKey()))
                m.add(en.getKey(), en.getValue());
        if (str(b, "time") == null) throw fail(400, "time", "This field is required.");
        LocalDateTime t = parseTime(str(b, "time"));
        if (t == null) throw fail(400, "time", "Datetime has wrong format. Use YYYY-MM-DDThh:mm:ss.");
        m.addProperty("time", fmt(t));
        List<String> keys = fields(m);
        if (keys.isEmpty()) throw fail(400, "non_field_errors", "At least one measurement value is required.");
        checkNumbers(m);
        for (JsonObject old : published(a)) {
            if (!old.get("time").getAsString().equals(fmt(t)) || !Objects.equals(str(old, "source"), str(m, "source"))
                    || !new HashSet<>(fields(old)).equals(new HashSet<>(keys))) continue;
            boolean same = true;
            for (String k : keys) same &= number(old.get(k)).equals(number(m.get(k)));
            if (same) return new Reply(202, new byte[0], "application/json");
        }
        JsonObject c = a.condition();
        m.addProperty("patient", a.id);
        m.add("patient_condition", c.get("id"));
        if (str(m, "condition_name") == null) m.add("condition_name", c.get("name"));
        return created(s.add(a, "measurements", m));
    }

    /** The paged list: filters from_date, to_date, date and field(s); ordering; page/page_size or offset/limit. */
    private Object page(Req r) {
        Account a = r.acct();
        LocalDate from = parseDate(r.q("from_date")), to = parseDate(r.q("to_date")), on = parseDate(r.q("date"));
        List<String> wanted = new ArrayList<>();
        for (String key : new String[]{"field", "fields", "field[]", "fields[]"})
            for (String v : r.qs(key)) for (String f : v.split(",")) if (!f.isBlank()) wanted.add(f.trim());
        List<JsonObject> items = published(a).stream().filter(m -> {
            LocalDate d = day(m);
            return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to)) && (on == null || d.equals(on))
                    && (wanted.isEmpty() || fields(m).stream().anyMatch(wanted::contains));
        }).collect(Collectors.toList());
        String ordering = r.q("ordering", "order_by");
        if (ordering != null && !ordering.startsWith("-")) Collections.reverse(items);
        boolean offsetStyle = r.q("offset") != null;
        int size = Math.max(1, intOr(r.q("page_size", "limit"), 100));
        int start = offsetStyle ? Math.max(0, intOr(r.q("offset"), 0)) : (Math.max(1, intOr(r.q("page"), 1)) - 1) * size;
        JsonObject out = new JsonObject();
        out.addProperty("count", items.size());
        out.addProperty("next", start + size < items.size() ? pageUrl(r, offsetStyle, start + size, size) : null);
        out.addProperty("previous", start > 0 ? pageUrl(r, offsetStyle, Math.max(0, start - size), size) : null);
        out.add("results", arr(items.subList(Math.min(start, items.size()), Math.min(start + size, items.size()))));
        return out;
    }

    private static int intOr(String v, int fallback) {
        try { return v == null ? fallback : Integer.parseInt(v); } catch (NumberFormatException e) { return fallback; }
    }

    /** The same request's absolute URL with the paging parameter moved to another start. */
    private static String pageUrl(Req r, boolean offsetStyle, int start, int size) {
        String raw = r.ex.getRequestURI().getRawQuery();
        String kept = raw == null ? "" : Arrays.stream(raw.split("&"))
                .filter(p -> !p.isEmpty() && !p.startsWith(offsetStyle ? "offset=" : "page=")).collect(Collectors.joining("&"));
        String paging = offsetStyle ? "offset=" + start : "page=" + (start / size + 1);
        return r.base() + r.ex.getRequestURI().getRawPath().substring(1) + "?" + (kept.isEmpty() ? "" : kept + "&") + paging;
    }

    /** Null values clear fields, {"publish": false} hides the reading. */
    private Object patchMeasurement(Req r) {
        JsonObject m = find(r.acct(), "measurements", r.id(1)), b = r.obj(), copy = m.deepCopy();
        for (Map.Entry<String, JsonElement> en : b.entrySet())
            if (en.getValue().isJsonNull()) copy.remove(en.getKey());
        b.entrySet().removeIf(en -> en.getValue().isJsonNull());
        if (b.has("time")) {
            LocalDateTime t = parseTime(str(b, "time"));
            if (t == null) throw fail(400, "time", "Datetime has wrong format. Use YYYY-MM-DDThh:mm:ss.");
            b.addProperty("time", fmt(t));
        }
        merge(copy, b, "patient_condition");
        checkNumbers(copy);
        replace(m, copy);
        return m;
    }

    // ---- spirometry ----

    /**
     * Stores the test and derives a measurement row from it: FEV1/FVC from the two posted volumes
     * and the percent-predicted values from the patient's sex, age, height and ethnicity. The flow
     * samples give no volumes: their time_step is not a time (the app's time base is the elapsed
     * time of each sample), and a PEF/FEV1 test does not measure FVC.
     */
    private Object spirometry(Req r) {
        Account a = r.acct();
        JsonObject b = r.obj();
        LocalDateTime t = parseTime(str(b, "start_time"));
        if (t == null) throw fail(400, "start_time", str(b, "start_time") == null ? "This field is required." : "Datetime has wrong format.");
        for (JsonObject old : a.list("zalsaren"))
            if (str(old, "start_time").equals(str(b, "start_time")) && Objects.equals(str(old, "source"), str(b, "source"))) return old;
        JsonObject z = new JsonObject();
        merge(z, b);
        z.addProperty("patient", a.id);
        Double fvc = number(z.get("fvc")), fev1 = number(z.get("fev1"));
        fill(z, "fev1_fvc", fvc != null && fev1 != null && fvc > 0 ? fev1 / fvc : null);
        Double pFev1 = predicted(a, true), pFvc = predicted(a, false);
        fill(z, "percent_predicted_fev1", fev1 != null && pFev1 != null ? 100 * fev1 / pFev1 : null);
        fill(z, "percent_predicted_fvc", fvc != null && pFvc != null ? 100 * fvc / pFvc : null);
        JsonObject m = new JsonObject();
        m.addProperty("time", fmt(t));
        m.add("source", z.get("source"));
        m.add("source_data", z.get("source_data"));
        m.addProperty("location_type", "home");
        for (String k : new String[]{"fvc", "fev1", "fev6", "fev1_fvc", "pef", "percent_predicted_fev1", "percent_predicted_fvc"})
            if (str(z, k) != null) m.add(k, z.get(k));
        if (str(z, "fef25_75") != null) m.add("fev25_75", z.get("fef25_75"));
        if (!fields(m).isEmpty()) {
            m.addProperty("patient", a.id);
            m.add("patient_condition", a.condition().get("id"));
            m.add("condition_name", a.condition().get("name"));
            s.add(a, "measurements", m);
        }
        return created(s.add(a, "zalsaren", z));
    }

    private static void fill(JsonObject o, String key, Double value) {
        if (str(o, key) == null && value != null) o.addProperty(key, num2(value));
    }

    /**
     * Predicted FEV1 or FVC in litres from linear reference equations in height (m) and age
     * (years), scaled by ethnicity; null when sex, date of birth or height is unknown.
     */
    static Double predicted(Account a, boolean fev1) {
        JsonObject p = a.patient, hm = latest(a, "height");
        String sex = str(p, "sex"), ethnicity = str(p, "ethnicity");
        LocalDate dob = parseDate(str(p, "dob"));
        Double h = hm != null ? number(hm.get("height")) : number(p.get("height"));
        if (sex == null || dob == null || h == null || h <= 0) return null;
        if (h > 3) h = h / 100;
        double age = ChronoUnit.DAYS.between(dob, LocalDate.now()) / 365.25;
        boolean male = sex.equals("m");
        double pred = fev1 ? (male ? 4.30 * h - 0.029 * age - 2.49 : 3.95 * h - 0.025 * age - 2.60)
                : (male ? 5.76 * h - 0.026 * age - 4.34 : 4.43 * h - 0.026 * age - 2.89);
        pred *= "black".equals(ethnicity) ? 0.88 : "asian".equals(ethnicity) ? 0.94 : 1.0;
        return pred > 0 ? pred : null;
    }

    // ---- report ----

    private Object report(Req r) {
        Account a = r.acct();
        LocalDate from = parseDate(r.q("from_date")), to = parseDate(r.q("to_date"));
        if (from == null) throw fail(400, "from_date", "Enter a valid date.");
        if (to == null || to.isBefore(from)) throw fail(400, "to_date", "Enter a valid date on or after from_date.");
        List<JsonObject> rows = published(a).stream().filter(m -> !day(m).isBefore(from) && !day(m).isAfter(to)).collect(Collectors.toList());
        if (rows.isEmpty()) return new Reply(204, new byte[0], "application/pdf");
        Collections.reverse(rows);
        JsonObject user = a.patient.getAsJsonObject("user");
        List<String> lines = new ArrayList<>(List.of("Measurement report",
                "Patient: " + str(user, "first_name") + " " + Objects.toString(str(user, "last_name"), ""),
                "Period: " + from + " to " + to + " (" + rows.size() + " readings)", ""));
        for (JsonObject m : rows) {
            StringBuilder line = new StringBuilder(m.get("time").getAsString().replace('T', ' ').substring(0, 16) + "   ");
            for (String k : fields(m)) {
                String part = k + " " + m.get(k).getAsString() + "   ";
                if (line.length() > 20 && line.length() + part.length() > 100) {
                    lines.add(line.toString());
                    line = new StringBuilder("                      ");
                }
                line.append(part);
            }
            lines.add(line.toString());
        }
        return new Reply(200, pdf(lines), "application/pdf");
    }

    /** A plain PDF 1.4 document of text lines in Helvetica, 48 lines a page. */
    static byte[] pdf(List<String> lines) {
        int perPage = 48, pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder cs = new StringBuilder("BT /F1 10 Tf 14 TL 40 800 Td\n");
            for (String line : lines.subList(i * perPage, Math.min(lines.size(), (i + 1) * perPage)))
                cs.append('(').append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            cs.append("ET");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objs.add("<< /Length " + cs.length() + " >>\nstream\n" + cs + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ---- fitness, compliance, haemodialysis, home ----

    /** Step and distance totals for a day from posted "steps"/"distance_*" values, against the patient's goals. */
    private JsonObject fitness(Account a, LocalDate date, String source) {
        LocalDate d = date != null ? date : LocalDate.now();
        JsonObject p = a.patient, out = new JsonObject(), steps = new JsonObject();
        double avg = 0;
        int days = 0;
        for (int i = 1; i <= 30; i++) {
            double total = total(a, d.minusDays(i), source, "steps");
            if (total > 0) { avg += total; days++; }
        }
        steps.addProperty("step_count", Math.round(total(a, d, source, "steps")));
        steps.addProperty("step_target", p.has("goal_steps") && !p.get("goal_steps").isJsonNull() ? p.get("goal_steps").getAsInt() : 8000);
        steps.addProperty("average_steps", days == 0 ? 0 : Math.round(avg / days));
        out.add("steps", steps);
        for (String k : new String[]{"distance_walking", "distance_cycling"}) {
            JsonObject dist = new JsonObject();
            dist.addProperty("distance", total(a, d, source, k));
            dist.addProperty("target", p.has("goal_distance") && !p.get("goal_distance").isJsonNull() ? p.get("goal_distance").getAsDouble() : 10.0);
            out.add(k, dist);
        }
        return out;
    }

    private static double total(Account a, LocalDate d, String source, String key) {
        return published(a).stream().filter(m -> day(m).equals(d) && m.has(key) && (source == null || source.equals(str(m, "source"))))
                .mapToDouble(m -> Objects.requireNonNullElse(number(m.get(key)), 0.0)).sum();
    }

    /** Share of doses recorded as taken over the last 30 days; null without records. */
    private static JsonElement compliance(Account a) {
        LocalDateTime since = LocalDateTime.now().minusDays(30);
        int total = 0, taken = 0;
        for (JsonObject rec : a.list("adherence")) {
            if (parseTime(str(rec, "time_taken")).isBefore(since)) continue;
            total++;
            if (isTrue(rec, "taken")) taken++;
        }
        if (total == 0) return JsonNull.INSTANCE;
        double ratio = (double) taken / total;
        JsonObject o = new JsonObject();
        o.addProperty("compliance", ratio);
        o.addProperty("message", ratio >= 0.9 ? "Great work: you took " + taken + " of " + total + " doses in the last 30 days."
                : ratio >= 0.7 ? "Good: you took " + taken + " of " + total + " doses in the last 30 days. Reminders can help with the rest."
                : "You took " + taken + " of " + total + " doses in the last 30 days. Talk to your care team if doses are hard to keep up with.");
        o.add("image", JsonNull.INSTANCE);
        return o;
    }

    /**
     * Settings plus what is computed from them: next and last sessions from days (0 = Monday) and
     * time, the latest dry weight and weight, and feedback on the weight gained since.
     */
    private JsonObject haemodialysis(Account a, JsonObject h) {
        JsonObject v = h.deepCopy(), dataOut = new JsonObject();
        JsonObject dwm = latest(a, "dry_weight"), weight = latest(a, "weight");
        JsonElement dw = JsonNull.INSTANCE;
        if (dwm != null) {
            JsonObject o = new JsonObject();
            o.add("dry_weight", dwm.get("dry_weight"));
            o.add("time", dwm.get("time"));
            dw = o;
        }
        LocalDateTime next = null, last = null;
        String clock = parseClock(str(h, "time"));
        List<Integer> days = new ArrayList<>();
        if (h.get("days").isJsonArray()) h.getAsJsonArray("days").forEach(e -> days.add(e.getAsInt()));
        LocalDateTime now = LocalDateTime.now();
        for (int i = -7; clock != null && i <= 7; i++) {
            LocalDateTime c = LocalDate.now().plusDays(i).atTime(LocalTime.parse(clock));
            if (!days.contains(c.getDayOfWeek().getValue() - 1)) continue;
            if (next == null && c.plusHours(4).isAfter(now)) next = c;
            if (c.isBefore(now) && (next == null || c.isBefore(next))) last = c;
        }
        String range = s.data.get("haemodialysis_range_2").getAsString();
        dataOut.add("id", h.get("id"));
        dataOut.addProperty("next_haemodialysis", next == null ? null : fmt(next));
        dataOut.addProperty("last_haemodialysis", last == null ? null : fmt(last));
        dataOut.add("dry_weight", next != null ? dw : JsonNull.INSTANCE);
        dataOut.addProperty("range_2", range);
        v.add("dry_weight", dw);
        v.add("haemodialysis_data", dataOut);
        v.add("weight", weight == null ? JsonNull.INSTANCE : weight);
        JsonElement feedback = JsonNull.INSTANCE;
        if (weight != null && dwm != null) {
            double dry = number(dwm.get("dry_weight")), gain = number(weight.get("weight")) - dry, allowance = dry * Double.parseDouble(range);
            JsonObject f = new JsonObject();
            f.addProperty("message", gain > allowance
                    ? "<p>You are <b>" + num2(gain) + " kg</b> above your dry weight, more than the " + num2(allowance) + " kg allowed. Please limit fluids until your next session.</p>"
                    : "<p>You are " + num2(Math.max(gain, 0)) + " kg above your dry weight, within the " + num2(allowance) + " kg allowed.</p>");
            f.add("image_url", JsonNull.INSTANCE);
            feedback = f;
        }
        v.add("feedback", feedback);
        return v;
    }

    private JsonObject saveHaemodialysis(Req r, JsonObject existing) {
        Account a = r.acct();
        JsonObject b = r.obj(), h = existing != null ? existing : new JsonObject();
        for (String k : new String[]{"dry_weight", "haemodialysis_data", "weight", "feedback"}) b.remove(k);
        if (b.has("time") && !b.get("time").isJsonNull()) {
            String clock = parseClock(str(b, "time"));
            if (clock == null) throw fail(400, "time", "Time has wrong format. Use hh:mm[:ss].");
            b.addProperty("time", clock);
        }
        if (b.has("days")) {
            if (!b.get("days").isJsonArray()) throw fail(400, "days", "Expected a list of items.");
            for (JsonElement d : b.getAsJsonArray("days"))
                if (number(d) == null || d.getAsInt() < 0 || d.getAsInt() > 6) throw fail(400, "days", "\"" + d + "\" is not a valid choice.");
        }
        b.add("condition", a.condition().get("id"));
        if (!h.has("days")) h.add("days", new JsonArray());
        merge(h, b);
        if (existing == null) s.add(a, "haemodialysis", h);
        return haemodialysis(a, h);
    }

    /** PM2.5 breakpoints (ug/m3) and the AQI values they map to, as in the usual US AQI scale. */
    private static final double[][] PM25_AQI = {{0, 12, 0, 50}, {12.1, 35.4, 51, 100}, {35.5, 55.4, 101, 150},
            {55.5, 150.4, 151, 200}, {150.5, 250.4, 201, 300}, {250.5, 500.4, 301, 500}};

    /** Air quality feed for a position (no auth): the nearest station within 100 km and the AQI of its latest PM2.5. */
    private Object airQuality(Req r) {
        // Any token query parameter is ignored here, so every position gets a reply; the public
        // air quality feed this route answers to needs a token and replies with an error status
        // when the token is missing or invalid.
        double lat = Math.toRadians(Double.parseDouble(r.m.group(1))), lng = Math.toRadians(Double.parseDouble(r.m.group(2)));
        JsonObject best = null;
        double bestKm = 100;
        for (JsonElement e : s.ref("air_stations")) {
            JsonArray g = e.getAsJsonObject().getAsJsonArray("geo");
            double la = Math.toRadians(g.get(0).getAsDouble()), lo = Math.toRadians(g.get(1).getAsDouble());
            double km = 6371 * Math.acos(Math.min(1, Math.sin(lat) * Math.sin(la) + Math.cos(lat) * Math.cos(la) * Math.cos(lng - lo)));
            if (km <= bestKm) { bestKm = km; best = e.getAsJsonObject(); }
        }
        JsonObject out = new JsonObject();
        if (best == null) {
            out.addProperty("status", "error");
            out.addProperty("message", "No station near this position.");
            return out;
        }
        JsonArray pm = best.getAsJsonArray("pm25");
        double c = Math.floor(pm.get(pm.size() - 1).getAsDouble() * 10) / 10;
        int aqi = 500;
        for (double[] b : PM25_AQI)
            if (c <= b[1]) { aqi = (int) Math.round((b[3] - b[2]) / (b[1] - b[0]) * (Math.max(c, b[0]) - b[0]) + b[2]); break; }
        JsonObject d = new JsonObject(), time = new JsonObject(), city = new JsonObject(), pm25 = new JsonObject(), iaqi = new JsonObject();
        d.add("idx", best.get("idx"));
        d.addProperty("aqi", aqi);
        time.add("s", best.get("time"));
        time.add("tz", best.get("tz"));
        d.add("time", time);
        city.add("geo", best.get("geo"));
        city.add("name", best.get("name"));
        d.add("city", city);
        // Only the PM2.5 sub-index is filled in, and the overall aqi is that same value; in the
        // public feed, iaqi lists each pollutant the station measures and aqi is the highest of
        // those sub-indices.
        pm25.addProperty("v", aqi);
        iaqi.add("pm25", pm25);
        d.add("iaqi", iaqi);
        out.addProperty("status", "ok");
        out.add("data", d);
        return out;
    }

    /** The home cards' data, all computed from what the account has stored. */
    private Object home(Req r) {
        Account a = r.acct();
        JsonObject o = new JsonObject();
        for (String[] f : FEED) o.add(f[0], arr(latest(a, 2, Arrays.copyOfRange(f, 1, f.length))));
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.DAYS);
        List<JsonObject> upcoming = a.list("appointments").stream().filter(x -> !parseTime(str(x, "date")).isBefore(now))
                .sorted(Comparator.comparing(x -> str(x, "date"))).collect(Collectors.toList());
        o.add("appointments", arr(upcoming));
        o.add("schedules", care.activeSchedules(a, LocalDate.now()));
        o.add("links", care.articles(a));
        o.add("fitness_summary", fitness(a, LocalDate.now(), null).get("steps"));
        o.add("compliance", compliance(a));
        o.add("haemodialysis", a.list("haemodialysis").isEmpty() ? JsonNull.INSTANCE : haemodialysis(a, a.list("haemodialysis").get(0)));
        return o;
    }
}
