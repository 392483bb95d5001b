// Stand-in for the app's REST backend: medication schedules and adherence, reminders, the
// calendar with photo attachments, symptom tracking, injections, friends, data sources and
// the remaining reference lists.
package backend;

import backend.BackendServer.Account;
import backend.BackendServer.Reply;
import backend.BackendServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static backend.BackendServer.*;

final class CareApi {
    private final BackendServer s;

    CareApi(BackendServer s) {
        this.s = s;
        s.on("GET", "api/schedule/", r -> { Account a = r.acct(); return views(a, a.list("schedules")); });
        s.on("OPTIONS", "api/schedule/", this::scheduleOptions);
        s.on("POST", "api/schedule/", this::postSchedules);
        s.on("PUT", "api/schedule/(\\d+)/", r -> saveSchedule(r.acct(), r.body, find(r.acct(), "schedules", r.id(1))));
        s.on("DELETE", "api/schedule/(\\d+)/", r -> remove(r.acct(), "schedules", r.id(1)));
        s.on("GET", "api/drug/", this::drugs);
        s.on("POST", "api/adherence/", this::adherence);
        s.on("GET", "api/reminder_templates/aggregate/", r -> templates(r.acct()));
        s.on("GET", "api/reminder/", r -> { Account a = r.acct(); JsonArray out = new JsonArray(); a.list("reminders").forEach(x -> out.add(reminderView(a, x))); return out; });
        s.on("POST", "api/reminder/", r -> created(saveReminder(r, null)));
        s.on("PATCH", "api/reminder/(\\d+)/", r -> saveReminder(r, find(r.acct(), "reminders", r.id(1))));
        s.on("DELETE", "api/reminder/(\\d+)/", r -> remove(r.acct(), "reminders", r.id(1)));
        s.on("GET", "api/appointment/", r -> month(r, "appointments"));
        s.on("POST", "api/appointment/", r -> created(saveEntry(r, "appointments", null)));
        s.on("PUT", "api/appointment/(\\d+)/", r -> saveEntry(r, "appointments", find(r.acct(), "appointments", r.id(1))));
        s.on("DELETE", "api/appointment/(\\d+)/", r -> remove(r.acct(), "appointments", r.id(1)));
        s.on("GET", "api/health_journal/", r -> month(r, "journal"));
        s.on("POST", "api/health_journal/", r -> created(saveEntry(r, "journal", null)));
        s.on("PUT", "api/health_journal/(\\d+)/", r -> saveEntry(r, "journal", find(r.acct(), "journal", r.id(1))));
        s.on("DELETE", "api/health_journal/(\\d+)/", r -> remove(r.acct(), "journal", r.id(1)));
        s.on("GET", "api/health_journal_tags/", r -> s.ref("journal_tags"));
        s.on("GET", "media/([\\w.]+)", this::mediaFile);
        s.on("GET", "api/symptom-tracking/symptoms/", r -> { r.acct(); return s.ref("symptoms"); });
        s.on("GET", "api/symptom-tracking/actively-tracked-symptoms/", r -> arr(r.acct().list("tracked_symptoms")));
        s.on("POST", "api/symptom-tracking/actively-tracked-symptoms/", this::trackSymptoms);
        s.on("GET", "api/symptom-tracking/actively-tracked-symptoms/outstanding/", this::outstandingSymptoms);
        s.on("GET", "api/symptom-tracking/symptom-severity-scores/", r -> {
            List<JsonObject> l = new ArrayList<>(r.acct().list("symptom_scores"));
            l.sort(Comparator.comparing(x -> str(x, "time")));
            return arr(l);
        });
        s.on("POST", "api/symptom-tracking/symptom-severity-scores/", this::scoreSymptom);
        s.on("GET", "api/procedures/dystonia-injection-types/", r -> { r.acct(); return s.ref("injection_types"); });
        s.on("POST", "api/procedures/dystonia-injections/", r -> created(saveInjection(r, null)));
        s.on("PUT", "api/procedures/dystonia-injections/(\\d+)/", r -> saveInjection(r, find(r.acct(), "injections", r.id(1))));
        s.on("GET", "api/friend_invitations/", r -> {
            JsonArray out = new JsonArray();
            r.acct().list("invitations").stream().filter(i -> isTrue(i, "publish")).forEach(out::add);
            return out;
        });
        s.on("POST", "api/friend_invitations/", this::invite);
        s.on("PATCH", "api/friend_invitations/(\\d+)/", r -> { JsonObject i = find(r.acct(), "invitations", r.id(1)); merge(i, r.obj(), "code", "signup_url", "status", "friend"); return i; });
        s.on("DELETE", "api/friend_invitations/(\\d+)/", r -> { JsonObject i = find(r.acct(), "invitations", r.id(1)); i.addProperty("publish", false); return i; });
        s.on("GET", "data_sources/api/oauth/(\\w+)", this::oauthStart);
        s.on("GET", "data_sources/authorize/(\\w+)/", this::oauthPage);
        s.on("GET", "data_sources/api/tokens/", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject t : r.acct().list("oauth_tokens")) if (r.q("service") == null || r.q("service").equals(str(t, "service"))) out.add(t);
            return out;
        });
        s.on("POST", "data_sources/api/tokens/", r -> created(completeToken(r, null)));
        s.on("PUT", "data_sources/api/tokens/(\\d+)/", r -> completeToken(r, find(r.acct(), "oauth_tokens", r.id(1))));
        s.on("DELETE", "data_sources/api/tokens/(\\d+)/", r -> remove(r.acct(), "oauth_tokens", r.id(1)));
        s.on("GET", "data_sources/api/firmware/", this::firmware);
        s.on("GET", "data_sources/firmware/([\\w.-]+)", r -> {
            for (JsonElement e : s.ref("firmware"))
                if (str(e.getAsJsonObject(), "binary").endsWith("/" + r.m.group(1))) return new Reply(200, Base64.getDecoder().decode(str(e.getAsJsonObject(), "data")), "application/octet-stream");
            throw notFound();
        });
        s.on("GET", "api/information/", r -> { r.acct(); return s.ref("information"); });
        s.on("GET", "api/articles/", r -> articles(r.acct()));
        s.on("GET", "api/app-menu-items/", r -> {
            JsonArray out = new JsonArray(), slugs = s.data.getAsJsonObject("app_menu_items").getAsJsonArray(r.acct().condition().get("name").getAsString());
            if (slugs != null) for (JsonElement e : slugs) { JsonObject o = new JsonObject(); o.add("slug", e); out.add(o); }
            return out;
        });
        s.on("GET", "api/measurement_alerts/", r -> {
            JsonElement hospital = r.acct().patient.get("hospital");
            JsonArray out = new JsonArray();
            for (JsonElement e : s.ref("measurement_alerts")) {
                JsonArray hs = e.getAsJsonObject().getAsJsonArray("hospitals");
                if (hs.size() == 0 || (hospital != null && hs.contains(hospital))) out.add(e);
            }
            return out;
        });
    }

    /** Reference entries whose condition_types list is empty or holds the account's condition type. */
    private JsonArray forType(Account a, JsonArray items, String holder) {
        JsonPrimitive type = new JsonPrimitive(s.conditionType(a).get("id").getAsInt());
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject o = holder == null ? e.getAsJsonObject() : e.getAsJsonObject().getAsJsonObject(holder);
            JsonArray types = o.getAsJsonArray("condition_types");
            if (types == null || types.size() == 0 || types.contains(type)) out.add(e);
        }
        return out;
    }

    JsonArray articles(Account a) { return forType(a, s.ref("articles"), null); }

    // ---- medication ----

    private JsonObject drug(Account a, Integer id) {
        if (id == null) return null;
        JsonObject d = find(s.ref("drugs"), "id", id);
        if (d == null) for (JsonObject x : a.list("drugs")) if (x.get("id").getAsInt() == id) d = x;
        if (d == null) return null;
        JsonObject v = d.deepCopy();
        for (String k : new String[]{"picture", "administer_type", "information", "side_effects", "country"}) if (!v.has(k)) v.add(k, JsonNull.INSTANCE);
        if (!v.has("formulation_type")) v.addProperty("formulation_type", "tab");
        Double dose = number(v.get("dose"));
        v.addProperty("term", str(v, "name") + (dose == null ? "" : " " + (dose == Math.floor(dose) ? String.valueOf(dose.longValue()) : dose.toString()))
                + (str(v, "dose_unit") == null ? "" : " " + str(v, "dose_unit")));
        return v;
    }

    private JsonObject scheduleView(Account a, JsonObject sc) {
        JsonObject v = sc.deepCopy();
        v.add("drug", drug(a, integer(sc, "drug_id")));
        return v;
    }

    private JsonArray views(Account a, List<JsonObject> schedules) {
        JsonArray out = new JsonArray();
        schedules.stream().sorted(Comparator.comparing(x -> str(x, "time"))).forEach(x -> out.add(scheduleView(a, x)));
        return out;
    }

    /** Schedules with a dose due on the day: within start/end and on the interval's rhythm. */
    JsonArray activeSchedules(Account a, LocalDate day) {
        List<JsonObject> due = new ArrayList<>();
        for (JsonObject sc : a.list("schedules")) {
            LocalDate start = parseDate(str(sc, "start_date")), end = parseDate(str(sc, "end_date"));
            int interval = Math.max(1, integer(sc, "interval"));
            if (!day.isBefore(start) && (end == null || !day.isAfter(end)) && ChronoUnit.DAYS.between(start, day) % interval == 0) due.add(sc);
        }
        return views(a, due);
    }

    private Object scheduleOptions(Req r) {
        r.acct();
        JsonObject unit = new JsonObject(), children = new JsonObject(), drug = new JsonObject(), post = new JsonObject(), actions = new JsonObject(), o = new JsonObject();
        unit.addProperty("type", "choice");
        unit.add("choices", AccountApi.choices(s.data.getAsJsonArray("dose_units")));
        children.add("dose_unit", unit);
        drug.addProperty("type", "nested object");
        drug.add("children", children);
        post.add("drug", drug);
        actions.add("POST", post);
        o.addProperty("name", "Drug Schedule");
        o.add("actions", actions);
        return o;
    }

    /** One schedule, or (from on-boarding) a list of them answered with a list. */
    private Object postSchedules(Req r) {
        Account a = r.acct();
        if (!r.body.isJsonArray()) return created(saveSchedule(a, r.body, null));
        JsonArray out = new JsonArray();
        for (JsonElement e : r.body.getAsJsonArray()) out.add(saveSchedule(a, e, null));
        return created(out);
    }

    private JsonObject saveSchedule(Account a, JsonElement body, JsonObject existing) {
        if (body == null || !body.isJsonObject()) throw fail(400, "non_field_errors", "Invalid data. Expected a dictionary.");
        JsonObject b = body.getAsJsonObject().deepCopy(), m = existing != null ? existing.deepCopy() : new JsonObject();
        JsonElement nested = b.remove("drug");
        if (integer(b, "drug_id") == null && nested != null && nested.isJsonObject()) {
            Integer id = integer(nested.getAsJsonObject(), "id");
            b.addProperty("drug_id", id != null && id > 0 ? id : newDrug(a, nested.getAsJsonObject()));
        }
        merge(m, b);
        if (drug(a, integer(m, "drug_id")) == null) throw fail(400, "drug_id", "Invalid pk \"" + str(m, "drug_id") + "\" - object does not exist.");
        String time = parseClock(str(m, "time"));
        if (time == null) throw fail(400, "time", "Time has wrong format. Use hh:mm[:ss].");
        m.addProperty("time", time);
        if (str(m, "start_date") == null) m.addProperty("start_date", LocalDate.now().toString());
        LocalDate start = parseDate(str(m, "start_date")), end = parseDate(str(m, "end_date"));
        if (start == null) throw fail(400, "start_date", "Date has wrong format. Use YYYY-MM-DD.");
        if (str(m, "end_date") != null && (end == null || end.isBefore(start))) throw fail(400, "end_date", "The end date must not be before the start date.");
        if (str(m, "amount") == null) m.addProperty("amount", 1);
        if (number(m.get("amount")) == null || number(m.get("amount")) <= 0) throw fail(400, "amount", "Ensure this value is greater than 0.");
        if (integer(m, "interval") == null || integer(m, "interval") < 1) m.addProperty("interval", 1);
        m.addProperty("patient", a.id);
        if (existing == null) return scheduleView(a, s.add(a, "schedules", m));
        replace(existing, m);
        return scheduleView(a, existing);
    }

    /** A drug the patient typed in, kept with the patient's own records. */
    private int newDrug(Account a, JsonObject d) {
        if (str(d, "name") == null) {
            JsonObject e = new JsonObject();
            e.add("name", arr("This field is required."));
            JsonObject o = new JsonObject();
            o.add("drug", e);
            throw new BackendServer.Fail(400, o);
        }
        String unit = str(d, "dose_unit");
        boolean known = unit == null;
        for (JsonElement e : s.data.getAsJsonArray("dose_units")) known |= e.getAsJsonArray().get(0).getAsString().equals(unit);
        if (!known) throw fail(400, "dose_unit", "\"" + unit + "\" is not a valid choice.");
        JsonObject drug = new JsonObject();
        merge(drug, d);
        if (str(drug, "formulation_type") == null) drug.addProperty("formulation_type", "tab");
        drug.add("country", a.patient.get("country"));
        return s.add(a, "drugs", drug).get("id").getAsInt();
    }

    private Object drugs(Req r) {
        Account a = r.acct();
        String q = r.q("autocomplete", "search", "q");
        JsonElement country = a.patient.get("country");
        List<JsonObject> all = new ArrayList<>();
        s.ref("drugs").forEach(e -> all.add(e.getAsJsonObject()));
        all.addAll(a.list("drugs"));
        JsonArray out = new JsonArray();
        for (JsonObject d : all) {
            JsonElement c = d.get("country");
            String text = (str(d, "name") + " " + str(d, "generic_name")).toLowerCase(Locale.ROOT);
            if ((c == null || c.isJsonNull() || c.equals(country)) && (q == null || text.contains(q.toLowerCase(Locale.ROOT).trim())) && out.size() < 20)
                out.add(drug(a, d.get("id").getAsInt()));
        }
        return out;
    }

    /** A dose taken or missed; the same schedule and time twice is refused. */
    private Object adherence(Req r) {
        Account a = r.acct();
        JsonObject b = r.obj();
        Integer schedule = integer(b, "schedule");
        if (schedule == null || a.list("schedules").stream().noneMatch(x -> x.get("id").getAsInt() == schedule))
            throw fail(400, "schedule", "Invalid pk \"" + schedule + "\" - object does not exist.");
        LocalDateTime t = parseTime(str(b, "time_taken", "timeTaken"));
        if (t == null) throw fail(400, "timeTaken", "Datetime has wrong format. Use YYYY-MM-DDThh:mm:ss.");
        for (JsonObject x : a.list("adherence"))
            if (x.get("schedule").getAsInt() == schedule && str(x, "time_taken").equals(fmt(t)))
                throw fail(400, "schedule", "This field must be unique together with time_taken.");
        JsonObject rec = new JsonObject();
        rec.addProperty("schedule", schedule);
        rec.add("taken", b.has("taken") ? b.get("taken") : JsonNull.INSTANCE);
        rec.addProperty("time_taken", fmt(t));
        return created(s.add(a, "adherence", rec));
    }

    // ---- reminders ----

    private JsonArray templates(Account a) { return forType(a, s.ref("reminder_templates"), "action"); }

    private JsonObject action(Account a, Integer id) {
        for (JsonElement e : templates(a)) {
            JsonObject act = e.getAsJsonObject().getAsJsonObject("action");
            if (id != null && act.get("id").getAsInt() == id) return act;
        }
        return null;
    }

    private JsonObject reminderView(Account a, JsonObject rem) {
        JsonObject v = rem.deepCopy();
        v.remove("modified"); // the app's reminder model has its own boolean "modified"
        v.add("action", action(a, integer(rem, "action_id")));
        return v;
    }

    private JsonObject saveReminder(Req r, JsonObject existing) {
        Account a = r.acct();
        JsonObject b = r.obj().deepCopy(), m = existing != null ? existing.deepCopy() : new JsonObject();
        JsonElement nested = b.remove("action");
        if (integer(b, "action_id") == null && nested != null && nested.isJsonObject()) b.add("action_id", nested.getAsJsonObject().get("id"));
        b.remove("enabled");
        merge(m, b);
        JsonObject act = action(a, integer(m, "action_id"));
        if (act == null) throw fail(400, "action_id", "Invalid pk \"" + str(m, "action_id") + "\" - object does not exist.");
        String time = parseClock(str(m, "time"));
        if (time == null) throw fail(400, "time", "Time has wrong format. Use hh:mm[:ss].");
        m.addProperty("time", time);
        if (str(m, "start_date") == null) m.addProperty("start_date", LocalDate.now().toString());
        if (parseDate(str(m, "start_date")) == null) throw fail(400, "start_date", "Date has wrong format. Use YYYY-MM-DD.");
        if (integer(m, "interval") == null || integer(m, "interval") < 1) {
            for (JsonElement t : templates(a)) if (t.getAsJsonObject().getAsJsonObject("action") == act) m.add("interval", t.getAsJsonObject().get("interval"));
        }
        if (existing == null) return reminderView(a, s.add(a, "reminders", m));
        replace(existing, m);
        return reminderView(a, existing);
    }

    // ---- calendar ----

    /** Entries filtered by the year, month and day query values, oldest first. */
    private Object month(Req r, String kind) {
        Account a = r.acct();
        Integer year = queryInt(r.q("year")), month = queryInt(r.q("month")), day = queryInt(r.q("day"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : a.list(kind)) {
            LocalDateTime t = parseTime(str(e, "date"));
            if ((year == null || t.getYear() == year) && (month == null || t.getMonthValue() == month) && (day == null || t.getDayOfMonth() == day)) out.add(e);
        }
        out.sort(Comparator.comparing(x -> str(x, "date")));
        return arr(out);
    }

    private static Integer queryInt(String v) {
        try { return v == null ? null : Integer.valueOf(v.trim()); } catch (NumberFormatException e) { return null; }
    }

    /** Appointment or journal entry; a Base64 attachment is stored and replaced by its URL. */
    private JsonObject saveEntry(Req r, String kind, JsonObject existing) {
        Account a = r.acct();
        JsonObject b = r.obj().deepCopy(), m = existing != null ? existing.deepCopy() : new JsonObject();
        if (b.has("attachment")) b.add("attachment", attach(r, b.get("attachment")));
        merge(m, b);
        if (kind.equals("appointments") && (str(m, "doctor") == null || str(m, "doctor").isBlank())) throw fail(400, "doctor", "This field may not be blank.");
        if (str(m, "date") == null) throw fail(400, "date", "This field is required.");
        LocalDateTime t = parseTime(str(m, "date"));
        if (t == null) throw fail(400, "date", "Datetime has wrong format. Use YYYY-MM-DDThh:mm.");
        m.addProperty("date", fmt(t));
        if (!m.has("attachment")) m.add("attachment", JsonNull.INSTANCE);
        if (kind.equals("journal")) {
            JsonArray tags = new JsonArray();
            if (m.get("tags") != null && m.get("tags").isJsonArray())
                for (JsonElement tag : m.getAsJsonArray("tags")) if (tag.isJsonPrimitive() && !tags.contains(tag)) tags.add(tag);
            m.add("tags", tags);
        } else if (str(m, "questions") == null) m.addProperty("questions", "");
        m.addProperty("patient", a.id);
        if (existing == null) return s.add(a, kind, m);
        replace(existing, m);
        return existing;
    }

    private JsonElement attach(Req r, JsonElement v) {
        if (v == null || v.isJsonNull() || v.getAsString().isBlank()) return JsonNull.INSTANCE;
        if (v.getAsString().startsWith("http")) return v;
        byte[] bytes;
        try { bytes = Base64.getMimeDecoder().decode(v.getAsString()); } catch (IllegalArgumentException e) { bytes = new byte[0]; }
        String type = bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? "png" : bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "jpg" : null;
        if (type == null) throw fail(400, "attachment", "Upload a valid image. The file you uploaded was either not an image or a corrupted image.");
        String name = randomToken(12) + "." + type;
        s.media.put(name, bytes);
        return new JsonPrimitive(r.base() + "media/" + name);
    }

    private Object mediaFile(Req r) {
        byte[] bytes = s.media.get(r.m.group(1));
        if (bytes == null) throw notFound();
        return new Reply(200, bytes, r.m.group(1).endsWith(".png") ? "image/png" : "image/jpeg");
    }

    // ---- symptoms and injections ----

    private JsonObject symptom(Integer id, String field) {
        JsonObject sy = id == null ? null : find(s.ref("symptoms"), "id", id);
        if (sy == null) throw fail(400, field, "Invalid pk \"" + id + "\" - object does not exist.");
        return sy;
    }

    /** Replaces the tracked set (at most three symptoms) with the posted list. */
    private Object trackSymptoms(Req r) {
        Account a = r.acct();
        JsonArray in = r.body.isJsonArray() ? r.body.getAsJsonArray() : new JsonArray();
        if (r.body.isJsonObject()) in.add(r.body);
        if (in.size() > 3) throw fail(400, "non_field_errors", "At most 3 symptoms can be tracked.");
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : in) {
            Integer id = e.isJsonObject() ? integer(e.getAsJsonObject(), "symptom") : null;
            symptom(id, "symptom");
            if (!ids.contains(id)) ids.add(id);
        }
        a.list("tracked_symptoms").clear();
        for (int id : ids) {
            JsonObject t = new JsonObject();
            t.addProperty("patient", a.id);
            t.addProperty("symptom", id);
            s.add(a, "tracked_symptoms", t);
        }
        return created(arr(a.list("tracked_symptoms")));
    }

    /** Tracked symptoms without a score today. */
    private Object outstandingSymptoms(Req r) {
        Account a = r.acct();
        String today = LocalDate.now().toString();
        JsonArray out = new JsonArray();
        for (JsonObject t : a.list("tracked_symptoms"))
            if (a.list("symptom_scores").stream().noneMatch(x -> x.get("symptom").equals(t.get("symptom")) && str(x, "time").startsWith(today)))
                out.add(symptom(t.get("symptom").getAsInt(), "symptom"));
        return out;
    }

    private Object scoreSymptom(Req r) {
        Account a = r.acct();
        JsonObject b = r.obj(), sy = symptom(integer(b, "symptom"), "symptom");
        Double score = number(b.get("score"));
        if (score == null || score < sy.get("min_value").getAsInt() || score > sy.get("max_value").getAsInt())
            throw fail(400, "score", "Ensure this value is between " + sy.get("min_value") + " and " + sy.get("max_value") + ".");
        LocalDateTime t = str(b, "time") == null ? LocalDateTime.now() : parseTime(str(b, "time"));
        if (t == null) throw fail(400, "time", "Datetime has wrong format. Use YYYY-MM-DDThh:mm:ss.");
        JsonObject sc = new JsonObject();
        sc.addProperty("patient", a.id);
        sc.add("symptom", sy.get("id"));
        sc.addProperty("score", score.intValue());
        sc.addProperty("time", fmt(t));
        return created(s.add(a, "symptom_scores", sc));
    }

    private JsonObject saveInjection(Req r, JsonObject existing) {
        Account a = r.acct();
        JsonObject b = r.obj(), m = existing != null ? existing.deepCopy() : new JsonObject();
        Integer typeId = integer(b, "injection_type");
        if (typeId == null && existing != null) typeId = integer(existing, "injection_type");
        JsonObject type = typeId == null ? null : find(s.ref("injection_types"), "id", typeId);
        // The next-injection step may leave the type open: it stays null.
        if (typeId != null && type == null) throw fail(400, "injection_type", "Invalid pk \"" + typeId + "\" - object does not exist.");
        LocalDateTime t = parseTime(str(b, "date") != null ? str(b, "date") : str(m, "date"));
        if (t == null) throw fail(400, "date", "Datetime has wrong format. Use YYYY-MM-DDThh:mm:ss.");
        merge(m, b);
        m.add("injection_type", type);
        m.addProperty("date", fmt(t));
        m.addProperty("patient", a.id);
        if (existing == null) return s.add(a, "injections", m);
        replace(existing, m);
        return existing;
    }

    // ---- friends ----

    private Object invite(Req r) {
        Account a = r.acct();
        JsonObject b = r.obj(), i = new JsonObject();
        if (str(b, "name") == null) throw fail(400, "name", "This field is required.");
        String code = randomToken(4).toUpperCase(Locale.ROOT);
        i.add("name", b.get("name"));
        i.addProperty("code", code);
        i.addProperty("status", "pending");
        i.addProperty("signup_url", "signup/?invite=" + code);
        i.add("friend", JsonNull.INSTANCE);
        i.addProperty("publish", true);
        return created(s.add(a, "invitations", i));
    }

    // ---- data sources ----

    /** Issues a request token and the URL of this server's own authorisation page for it. */
    private Object oauthStart(Req r) {
        Account a = r.acct();
        String service = r.m.group(1);
        if (!s.ref("data_sources").contains(new JsonPrimitive(service))) throw notFound();
        a.list("oauth_tokens").removeIf(t -> service.equals(str(t, "service")) && str(t, "access_token") == null);
        JsonObject t = new JsonObject();
        t.addProperty("service", service);
        for (String k : new String[]{"token", "verifier", "access_token", "access_secret", "oauth_user"}) t.add(k, JsonNull.INSTANCE);
        t.addProperty("oauth_token", randomToken(12));
        t.addProperty("oauth_secret", randomToken(12));
        t.addProperty("_verifier", randomToken(8));
        s.add(a, "oauth_tokens", t);
        JsonObject o = new JsonObject();
        o.addProperty("auth_url", r.base() + "data_sources/authorize/" + service + "/?request=" + str(t, "oauth_token"));
        o.add("oauth_token", t);
        return o;
    }

    /** The provider's consent page: "Allow" leads to a URL with oauth_token and oauth_verifier. */
    private Object oauthPage(Req r) {
        String service = r.m.group(1), request = r.q("request"), html;
        JsonObject pending = null;
        for (Account a : s.byToken.values())
            for (JsonObject t : a.list("oauth_tokens")) if (request != null && request.equals(str(t, "oauth_token"))) pending = t;
        if (r.q("oauth_token") != null) html = "<p>" + service + " is linked. You can return to the app.</p>";
        else if (pending == null) return new Reply(404, "<p>Unknown request.</p>".getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        else {
            String here = r.base() + "data_sources/authorize/" + service + "/";
            html = "<h1>Link " + service + "</h1><p>Allow the app to read your " + service + " data?</p>"
                    + "<p><a href=\"" + here + "?oauth_token=" + request + "&oauth_verifier=" + str(pending, "_verifier")
                    + "&userid=" + pending.get("id") + "\">Allow</a></p><p><a href=\"" + here + "?acceptDelegation=false\">Deny</a></p>";
        }
        return new Reply(200, ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** Exchanges a verified request token for access credentials. */
    private JsonObject completeToken(Req r, JsonObject existing) {
        Account a = r.acct();
        JsonObject b = r.obj(), t = existing;
        String token = str(b, "token", "oauth_token");
        if (t == null) for (JsonObject x : a.list("oauth_tokens")) if (token != null && token.equals(str(x, "oauth_token"))) t = x;
        if (t == null || !str(t, "oauth_token").equals(token)) throw fail(400, "token", "Unknown request token.");
        if (!str(t, "_verifier").equals(str(b, "verifier"))) throw fail(400, "verifier", "Invalid verifier.");
        t.addProperty("token", token);
        t.add("verifier", b.get("verifier"));
        t.add("oauth_user", b.has("oauth_user") ? b.get("oauth_user") : JsonNull.INSTANCE);
        if (str(t, "access_token") == null) {
            t.addProperty("access_token", randomToken(16));
            t.addProperty("access_secret", randomToken(16));
        }
        t.addProperty("modified", fmt(LocalDateTime.now()));
        return t;
    }

    /** Releases newer than the device's version, newest first, as a page. */
    private Object firmware(Req r) {
        String device = r.q("device", "device_model", "model", "device_name"), version = r.q("version", "current_version", "software_version");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.ref("firmware")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            f.remove("data");
            if ((device == null || device.equalsIgnoreCase(str(f, "device"))) && (version == null || compareVersions(str(f, "version"), version) > 0)) {
                if (!str(f, "binary").startsWith("http")) f.addProperty("binary", r.base() + str(f, "binary"));
                out.add(f);
            }
        }
        out.sort((x, y) -> compareVersions(str(y, "version"), str(x, "version")));
        JsonObject page = new JsonObject();
        page.addProperty("count", out.size());
        page.add("next", JsonNull.INSTANCE);
        page.add("previous", JsonNull.INSTANCE);
        page.add("results", arr(out));
        return page;
    }

    private static int compareVersions(String x, String y) {
        String[] a = x.split("\\D+"), b = y.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long p = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0, q = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }
}
