// Stand-in for the app's REST backend: accounts, sign-in, the patient and its conditions,
// unit preferences, consents, study codes and PROM surveys.
package backend;

import backend.BackendServer.Account;
import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.BackendServer.*;

final class AccountApi {
    /**
     * The Google sign-in stand-in hands over tokens of the form "google:&lt;email&gt;"; any other
     * form is refused.
     */
    static final String GOOGLE_PREFIX = "google:";
    private static final String NOT_UNIQUE_EMAIL = "A user is already registered with this e-mail address.";
    private final BackendServer s;

    AccountApi(BackendServer s) {
        this.s = s;
        s.on("POST", "api/auth/token-auth/", this::login);
        s.on("POST", "api/auth/social/google/", this::googleLogin);
        s.on("POST", "api/auth/registration/", r -> register(r, false));
        s.on("POST", "api/auth/registration/finalize", r -> register(r, true));
        s.on("POST", "api/auth/password/reset/", this::passwordReset);
        s.on("GET", "api/patient/", r -> { JsonArray a = new JsonArray(); a.add(patient(r.acct())); return a; });
        s.on("PATCH", "api/patient/(\\d+)/", this::patchPatient);
        s.on("GET", "api/condition/", r -> conditions(r.acct()));
        s.on("PATCH", "api/condition/(\\d+)/", this::patchCondition);
        s.on("POST", "api/surgical_procedure/", r -> created(procedure(r, null)));
        s.on("PATCH", "api/surgical_procedure/(\\d+)/", r -> procedure(r, find(r.acct(), "procedures", r.id(1))));
        s.on("GET", "api/condition_type/", r -> { JsonArray a = new JsonArray(); s.ref("condition_types").forEach(t -> a.add(typeView(t.getAsJsonObject(), null))); return a; });
        s.on("GET", "api/condition_type/(\\d+)/sub_types/", this::subTypes);
        s.on("GET", "api/condition_type/(\\d+)/treatments", this::treatments);
        s.on("GET", "api/country/", r -> s.ref("countries"));
        s.on("GET", "api/health_goals/", r -> { r.acct(); return s.ref("health_goals"); });
        s.on("POST", "api/consent_agreement/", this::consentAgreement);
        s.on("GET", "api/unit_preferences/", r -> { JsonArray a = new JsonArray(); a.add(units(r.acct())); return a; });
        s.on("OPTIONS", "api/unit_preferences/", this::unitOptions);
        s.on("POST", "api/unit_preferences/", this::saveUnits);
        s.on("GET", "prom/api/study-code-check/", this::checkStudyCode);
        s.on("POST", "prom/api/studies/", this::joinStudy);
        s.on("GET", "prom/api/surveys/", r -> surveys(r.acct(), false));
        s.on("GET", "prom/api/surveys/outstanding/", r -> surveys(r.acct(), true));
        s.on("POST", "prom/api/agreements/", this::surveyAgreement);
        s.on("GET", "prom/api/([\\w-]+)/schema", this::schema);
        s.on("POST", "prom/api/([\\w-]+)/", this::submitForm);
    }

    // ---- accounts ----

    /**
     * Creates the user, patient and its one condition (named by the condition type's slug). A
     * haemodialysis patient gets no dialysis schedule: until one is set up, the app offers support.
     */
    Account create(String email, String password, String firstName, String slug, Integer country) {
        JsonObject type = find(s.ref("condition_types"), "slug", slug);
        Account a = new Account(s.nextId(), email.trim().toLowerCase(Locale.ROOT), password, randomToken(20));
        JsonObject p = a.patient;
        p.addProperty("id", a.id);
        p.add("user", user(a, firstName));
        p.addProperty("country", country);
        p.addProperty("rkd_registry", false);
        p.add("healthGoals", new JsonArray());
        p.add("measurement_fields", new JsonArray());
        p.addProperty("order", 1);
        p.addProperty("publish", true);
        JsonObject c = new JsonObject();
        c.addProperty("name", slug);
        c.addProperty("type", type.get("id").getAsInt());
        c.addProperty("patient", a.id);
        s.add(a, "conditions", c);
        s.byToken.put(a.token, a);
        s.byEmail.put(a.email, a);
        return a;
    }

    /**
     * A friend's login: its own user (kept as the "user" of its patient record) and a token that
     * reaches the records of the patient it follows.
     */
    Account createFriend(String email, String password, String firstName, Account follows) {
        Account f = new Account(s.nextId(), email.trim().toLowerCase(Locale.ROOT), password, randomToken(20));
        f.patient.add("user", user(f, firstName));
        f.follows = follows;
        s.byToken.put(f.token, follows);
        s.byEmail.put(f.email, f);
        return f;
    }

    private JsonObject user(Account a, String firstName) {
        JsonObject user = new JsonObject();
        user.addProperty("id", s.nextId());
        user.addProperty("email", a.email);
        user.addProperty("first_name", firstName == null ? "" : firstName);
        user.addProperty("last_name", "");
        user.add("phone_number", JsonNull.INSTANCE);
        user.addProperty("is_staff", false);
        user.addProperty("is_active", true);
        user.addProperty("date_joined", fmt(LocalDateTime.now()));
        user.add("groups", new JsonArray());
        user.add("user_permissions", new JsonArray());
        return user;
    }

    private JsonObject loginResponse(Account a) {
        JsonObject o = new JsonObject(), friend = new JsonObject();
        o.addProperty("token", a.token);
        o.add("patient", patient(a.follows != null ? a.follows : a));
        friend.add("user", a.patient.get("user"));
        o.add("friend", a.follows != null ? friend : JsonNull.INSTANCE);
        return o;
    }

    private Object login(Req r) {
        JsonObject b = r.obj();
        String email = str(b, "username", "email");
        Account a = email == null ? null : s.byEmail.get(email.trim().toLowerCase(Locale.ROOT));
        if (a == null || a.password == null || !a.password.equals(str(b, "password")))
            throw fail(400, "non_field_errors", "Unable to log in with provided credentials.");
        return loginResponse(a);
    }

    /** The e-mail a sign-in stand-in token names, or a 400 when the token is not one. */
    private static String googleEmail(String token) {
        if (token == null || !token.startsWith(GOOGLE_PREFIX) || !token.contains("@"))
            throw fail(400, "non_field_errors", "Invalid Google token.");
        return token.substring(GOOGLE_PREFIX.length()).trim().toLowerCase(Locale.ROOT);
    }

    private Object googleLogin(Req r) {
        JsonObject b = r.obj();
        Account a = s.byEmail.get(googleEmail(str(b, "access_token", "code")));
        if (a == null) throw fail(400, "non_field_errors", "No account is registered for this Google user.");
        return loginResponse(a);
    }

    private Object register(Req r, boolean social) {
        JsonObject b = r.obj();
        String email = str(b, "email");
        if (social) {
            String token = str(b, "socialToken", "social_token");
            String google = googleEmail(token != null ? token : r.bearer());
            if (email == null) email = google;
            if (!email.equalsIgnoreCase(google)) throw fail(400, "non_field_errors", "The e-mail does not match the Google account.");
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "email", "Enter a valid email address.");
        if (s.byEmail.containsKey(email.trim().toLowerCase(Locale.ROOT))) throw fail(400, "email", NOT_UNIQUE_EMAIL);
        String password = str(b, "password1");
        if (!social) {
            if (password == null || password.length() < 8) throw fail(400, "password1", "This password is too short. It must contain at least 8 characters.");
            if (!password.equals(str(b, "password2"))) throw fail(400, "non_field_errors", "The two password fields didn't match.");
        }
        String code = str(b, "study_code");
        JsonObject study = code == null ? null : study(code);
        if (code != null && study == null) throw fail(400, "study_code", "This study code is not valid.");
        String slug = str(b, "condition");
        if (slug == null || find(s.ref("condition_types"), "slug", slug) == null)
            return new BackendServer.Reply(412, ("This app does not support the condition \"" + slug + "\".").getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        Integer country = integer(b, "country");
        if (country != null && find(s.ref("countries"), "id", country) == null) throw fail(400, "country", "Invalid pk \"" + country + "\" - object does not exist.");
        Account a = create(email, social ? null : password, str(b, "first_name"), slug, country);
        if (study != null) link(a, study);
        return created(loginResponse(a));
    }

    private Object passwordReset(Req r) {
        String email = str(r.obj(), "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "email", "Enter a valid email address.");
        Account a = s.byEmail.get(email.trim().toLowerCase(Locale.ROOT));
        if (a != null) {
            JsonObject req = new JsonObject();
            req.addProperty("_reset_key", randomToken(16));
            s.add(a, "password_resets", req);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", "Password reset e-mail has been sent.");
        return o;
    }

    // ---- patient and conditions ----

    JsonObject patient(Account a) {
        JsonObject p = a.patient.deepCopy();
        JsonObject height = HealthApi.latest(a, "height");
        if (height != null) p.add("height", height.get("height"));
        p.add("conditions", conditions(a));
        return p;
    }

    private JsonArray conditions(Account a) {
        JsonArray out = new JsonArray();
        for (JsonObject c : a.list("conditions")) {
            JsonObject v = c.deepCopy();
            v.add("type", typeView(find(s.ref("condition_types"), "id", c.get("type").getAsInt()), a));
            JsonArray procs = new JsonArray();
            for (JsonObject p : a.list("procedures")) if (p.get("condition").getAsInt() == c.get("id").getAsInt()) procs.add(p);
            v.add("surgical_procedures", procs);
            out.add(v);
        }
        return out;
    }

    /** A condition type with the consents this account (if any) has not yet agreed to. */
    JsonObject typeView(JsonObject t, Account a) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"id", "name", "slug", "icon"}) v.add(k, t.get(k));
        JsonArray consents = new JsonArray();
        for (JsonElement e : s.ref("consents")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("condition_type").isJsonNull() || c.get("condition_type").getAsInt() != t.get("id").getAsInt()) continue;
            if (a == null || !agreed(a.list("consent_agreements"), "condition_type", t.get("id").getAsInt(), c)) consents.add(consentView(c));
        }
        v.add("outstanding_consents", consents);
        return v;
    }

    private static JsonObject consentView(JsonObject c) {
        JsonObject v = c.deepCopy();
        v.remove("condition_type");
        return v;
    }

    private static boolean agreed(List<JsonObject> agreements, String scopeKey, int scope, JsonObject consent) {
        for (JsonObject g : agreements)
            if (g.get(scopeKey).getAsInt() == scope && g.get("consent").getAsInt() == consent.get("id").getAsInt() && isTrue(g, "agreed")) return true;
        return false;
    }

    private Object patchPatient(Req r) {
        Account a = r.acct();
        if (r.id(1) != a.id) throw notFound();
        JsonObject b = r.obj(), p = a.patient;
        LocalDate dob = parseDate(str(b, "dob"));
        if (str(b, "dob") != null && (dob == null || dob.isAfter(LocalDate.now()))) throw fail(400, "dob", "Enter a valid date of birth.");
        Integer country = integer(b, "country");
        if (country != null && find(s.ref("countries"), "id", country) == null) throw fail(400, "country", "Invalid pk \"" + country + "\" - object does not exist.");
        // A body without "user" is a partial patient built by the app (e.g. the health goals
        // step), whose default rkd_registry=false must not overwrite the stored choice.
        String[] skip = b.has("user") ? new String[]{"conditions", "user", "height", "order"} : new String[]{"conditions", "user", "height", "order", "rkd_registry"};
        if (b.has("health_goals")) b.add("healthGoals", b.remove("health_goals"));
        merge(p, b, skip);
        if (b.get("user") != null && b.get("user").isJsonObject()) {
            JsonObject u = b.getAsJsonObject("user"), user = p.getAsJsonObject("user");
            for (String k : new String[]{"first_name", "last_name", "phone_number"}) if (u.has(k)) user.add(k, u.get(k));
        }
        return patient(a);
    }

    private Object patchCondition(Req r) {
        Account a = r.acct();
        JsonObject c = find(a, "conditions", r.id(1)), b = r.obj();
        for (String k : new String[]{"diagnosis_date", "treatment_start_date", "date_of_first_symptoms"})
            if (str(b, k) != null && parseDate(str(b, k)) == null) throw fail(400, k, "Date has wrong format. Use YYYY-MM-DD.");
        merge(c, b, "name", "type", "surgical_procedures");
        for (JsonElement e : conditions(a)) if (e.getAsJsonObject().get("id").equals(c.get("id"))) return e;
        throw notFound();
    }

    private JsonObject procedure(Req r, JsonObject existing) {
        Account a = r.acct();
        JsonObject b = r.obj(), p = existing != null ? existing : new JsonObject();
        Integer condition = integer(b, "condition");
        if (existing == null || condition != null) {
            if (condition == null) throw fail(400, "condition", "This field is required.");
            find(a, "conditions", condition);
        }
        if (str(b, "date") != null && parseDate(str(b, "date")) == null) throw fail(400, "date", "Date has wrong format. Use YYYY-MM-DD.");
        String donor = str(b, "donor");
        if (donor != null && !donor.equals("living") && !donor.equals("deceased")) throw fail(400, "donor", "\"" + donor + "\" is not a valid choice.");
        if (b.has("hla_mismatch")) b.add("hlaMismatch", b.remove("hla_mismatch"));
        merge(p, b);
        return existing != null ? p : s.add(a, "procedures", p);
    }

    private Object subTypes(Req r) {
        JsonObject t = find(s.ref("condition_types"), "id", r.id(1));
        if (t == null) throw notFound();
        JsonArray out = new JsonArray();
        if (t.has("sub_types")) for (JsonElement e : t.getAsJsonArray("sub_types")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.add("icon", JsonNull.INSTANCE);
            v.add("outstanding_consents", new JsonArray());
            out.add(v);
        }
        return out;
    }

    private Object treatments(Req r) {
        if (find(s.ref("condition_types"), "id", r.id(1)) == null) throw notFound();
        JsonArray out = new JsonArray();
        for (JsonElement e : s.ref("treatments"))
            if (e.getAsJsonObject().getAsJsonArray("condition_types").contains(new com.google.gson.JsonPrimitive(r.id(1)))) out.add(e);
        return out;
    }

    private Object consentAgreement(Req r) {
        Account a = r.acct();
        JsonObject b = r.obj();
        Integer consent = integer(b, "consent");
        JsonObject c = consent == null ? null : find(s.ref("consents"), "id", consent);
        if (c == null) throw fail(400, "consent", "Invalid pk \"" + consent + "\" - object does not exist.");
        JsonObject g = new JsonObject();
        g.addProperty("consent", consent);
        g.addProperty("agreed", isTrue(b, "agreed"));
        Integer type = integer(b, "condition_type");
        g.addProperty("condition_type", type != null ? type : s.conditionType(a).get("id").getAsInt());
        return created(s.add(a, "consent_agreements", g));
    }

    // ---- unit preferences ----

    private JsonObject units(Account a) {
        if (a.list("unit_preferences").isEmpty()) {
            JsonObject u = new JsonObject();
            for (Map.Entry<String, JsonElement> en : s.data.getAsJsonObject("unit_choices").entrySet())
                u.add(en.getKey(), en.getValue().getAsJsonArray().get(0).getAsJsonArray().get(0));
            s.add(a, "unit_preferences", u);
        }
        return a.list("unit_preferences").get(0);
    }

    private Object unitOptions(Req r) {
        r.acct();
        JsonObject post = new JsonObject();
        for (Map.Entry<String, JsonElement> en : s.data.getAsJsonObject("unit_choices").entrySet()) {
            JsonObject f = new JsonObject();
            f.addProperty("type", "choice");
            f.addProperty("required", false);
            f.addProperty("read_only", false);
            f.addProperty("label", (Character.toUpperCase(en.getKey().charAt(0)) + en.getKey().substring(1)).replace('_', ' '));
            f.add("choices", choices(en.getValue().getAsJsonArray()));
            post.add(en.getKey(), f);
        }
        JsonObject actions = new JsonObject(), o = new JsonObject();
        actions.add("POST", post);
        o.addProperty("name", "Unit Preferences");
        o.add("actions", actions);
        return o;
    }

    /** [[value, label], ...] to the [{"value", "display_name"}] shape of an OPTIONS answer. */
    static JsonArray choices(JsonArray pairs) {
        JsonArray out = new JsonArray();
        for (JsonElement e : pairs) {
            JsonObject c = new JsonObject();
            c.add("value", e.getAsJsonArray().get(0));
            c.add("display_name", e.getAsJsonArray().get(1));
            out.add(c);
        }
        return out;
    }

    private Object saveUnits(Req r) {
        Account a = r.acct();
        JsonObject b = r.obj(), u = units(a), allowed = s.data.getAsJsonObject("unit_choices");
        for (Map.Entry<String, JsonElement> en : b.entrySet()) {
            if (!allowed.has(en.getKey()) || en.getValue().isJsonNull()) continue;
            boolean ok = false;
            for (JsonElement c : allowed.getAsJsonArray(en.getKey())) ok |= c.getAsJsonArray().get(0).getAsString().equals(en.getValue().getAsString());
            if (!ok) throw fail(400, en.getKey(), "\"" + en.getValue().getAsString() + "\" is not a valid choice.");
            u.add(en.getKey(), en.getValue());
        }
        u.addProperty("modified", fmt(LocalDateTime.now()));
        return u;
    }

    // ---- study codes and surveys ----

    private JsonObject study(String code) {
        for (JsonElement e : s.ref("studies"))
            if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code.trim())) return e.getAsJsonObject();
        return null;
    }

    private JsonObject link(Account a, JsonObject study) {
        JsonObject l = new JsonObject();
        l.add("study", study.get("id"));
        l.add("study_code", study.get("code"));
        for (JsonObject x : a.list("studies")) if (x.get("study").equals(l.get("study"))) return x;
        return s.add(a, "studies", l);
    }

    private Object checkStudyCode(Req r) {
        String code = r.q("study_code");
        JsonObject st = code == null ? null : study(code);
        if (st == null) throw fail(404, "study_code", "Study code not found.");
        JsonObject v = new JsonObject();
        v.add("id", st.get("id"));
        v.add("code", st.get("code"));
        JsonArray out = new JsonArray();
        out.add(v);
        return out;
    }

    private Object joinStudy(Req r) {
        Account a = r.acct();
        String code = str(r.obj(), "study_code");
        if (code == null) throw fail(400, "study_code", "This field is required.");
        JsonObject st = study(code);
        if (st == null) throw fail(400, "study_code", "This study code is not valid.");
        return created(link(a, st));
    }

    /** Surveys of the account's condition type, plus those of the studies it joined. */
    private List<JsonObject> visibleSurveys(Account a) {
        List<JsonObject> out = new ArrayList<>();
        int type = s.conditionType(a).get("id").getAsInt();
        LocalDate today = LocalDate.now();
        for (JsonElement e : s.ref("surveys")) {
            JsonObject sv = e.getAsJsonObject();
            boolean mine = sv.get("study").isJsonNull() ? sv.get("condition_type").getAsInt() == type : false;
            for (JsonObject l : a.list("studies")) mine |= l.get("study").equals(sv.get("study"));
            LocalDate start = parseDate(str(sv, "start_date")), end = parseDate(str(sv, "end_date"));
            if (mine && (start == null || !today.isBefore(start)) && (end == null || !today.isAfter(end))) out.add(sv);
        }
        return out;
    }

    /**
     * A form is due while fewer than survey_max answers exist and, when survey_interval (days) is
     * set, that many days have passed since the last one; without an interval it is due once.
     */
    private JsonArray outstandingForms(Account a, JsonObject sv) {
        JsonArray out = new JsonArray();
        int max = sv.get("survey_max").getAsInt();
        double interval = sv.get("survey_interval").getAsDouble();
        for (JsonElement f : sv.getAsJsonArray("survey_forms")) {
            int count = 0;
            LocalDateTime last = null;
            for (JsonObject sub : a.list("form_submissions"))
                if (sub.get("survey").equals(sv.get("id")) && sub.get("_form").getAsString().equals(f.getAsString())) {
                    count++;
                    LocalDateTime t = parseTime(sub.get("created").getAsString());
                    if (last == null || t.isAfter(last)) last = t;
                }
            boolean due = (max <= 0 || count < max) && (last == null
                    || (interval > 0 && !last.plusMinutes((long) (interval * 1440)).isAfter(LocalDateTime.now())));
            if (due) out.add(f);
        }
        return out;
    }

    private JsonObject surveyView(Account a, JsonObject sv) {
        JsonObject v = sv.deepCopy();
        v.remove("study");
        v.add("outstanding_forms", outstandingForms(a, sv));
        JsonArray consents = new JsonArray();
        for (JsonElement id : sv.getAsJsonArray("consents")) {
            JsonObject c = find(s.ref("consents"), "id", id.getAsInt());
            if (c != null && !agreed(a.list("survey_agreements"), "survey", sv.get("id").getAsInt(), c)) consents.add(consentView(c));
        }
        v.add("outstanding_consents", consents);
        v.addProperty("publish", true);
        v.addProperty("order", 1);
        return v;
    }

    private Object surveys(Account a, boolean outstandingOnly) {
        JsonArray out = new JsonArray();
        for (JsonObject sv : visibleSurveys(a)) {
            JsonObject v = surveyView(a, sv);
            if (!outstandingOnly || v.getAsJsonArray("outstanding_forms").size() > 0) out.add(v);
        }
        return out;
    }

    private JsonObject visibleSurvey(Account a, Integer id) {
        for (JsonObject sv : visibleSurveys(a)) if (id != null && sv.get("id").getAsInt() == id) return sv;
        throw fail(400, "survey", "Invalid pk \"" + id + "\" - object does not exist.");
    }

    private Object surveyAgreement(Req r) {
        Account a = r.acct();
        JsonObject b = r.obj(), sv = visibleSurvey(a, integer(b, "survey"));
        Integer consent = integer(b, "consent");
        if (consent == null || !sv.getAsJsonArray("consents").contains(new com.google.gson.JsonPrimitive(consent)))
            throw fail(400, "consent", "This consent is not part of the survey.");
        JsonObject g = new JsonObject();
        g.addProperty("consent", consent);
        g.addProperty("agreed", isTrue(b, "agreed"));
        g.add("survey", sv.get("id"));
        return created(s.add(a, "survey_agreements", g));
    }

    private JsonObject form(String name) {
        JsonObject forms = s.data.getAsJsonObject("forms");
        if (!forms.has(name)) throw notFound();
        return forms.getAsJsonObject(name);
    }

    private Object schema(Req r) {
        r.acct();
        JsonObject f = form(r.m.group(1)).deepCopy(), style = f.getAsJsonObject("form_style");
        f.remove("completion_message");
        for (String k : new String[]{"conditions", "exit_points", "conditional_post_question_texts", "question_formatting_hints", "layouts", "sub_questions", "pages"})
            if (!style.has(k)) style.add(k, new JsonArray());
        for (JsonElement e : f.getAsJsonArray("fields"))
            if (!e.getAsJsonObject().has("choices")) e.getAsJsonObject().add("choices", new JsonArray());
        return f;
    }

    /** Checks each answer against its field in the form schema, then stores the submission. */
    private Object submitForm(Req r) {
        Account a = r.acct();
        String name = r.m.group(1);
        JsonObject f = form(name), b = r.obj(), sv = visibleSurvey(a, integer(b, "survey"));
        if (!outstandingForms(a, sv).contains(new com.google.gson.JsonPrimitive(name)))
            throw fail(400, "non_field_errors", "This form is not due.");
        JsonObject errs = new JsonObject();
        boolean exited = false; // questions after an exit-point answer are not asked
        for (JsonElement e : f.getAsJsonArray("fields")) {
            JsonObject field = e.getAsJsonObject();
            String key = str(field, "name"), type = str(field, "type"), v = str(b, key);
            if (isTrue(field, "read_only") || List.of("publish", "location", "time").contains(key) || List.of("datetime", "field").contains(type)) continue;
            String msg = null;
            for (JsonElement x : f.getAsJsonObject("form_style").getAsJsonArray("exit_points"))
                exited |= key.equals(str(x.getAsJsonObject(), "question")) && str(x.getAsJsonObject(), "if_answer").equals(v);
            if (v == null) msg = isTrue(field, "required") && !exited ? "This field is required." : null;
            else if (type.equals("choice")) {
                boolean ok = false;
                for (JsonElement c : field.getAsJsonArray("choices")) ok |= c.getAsJsonObject().get("value").getAsString().equals(v);
                if (!ok) msg = "\"" + v + "\" is not a valid choice.";
            } else if (type.equals("integer")) {
                Double n = number(b.get(key));
                Integer min = integer(field, "min_value"), max = integer(field, "max_value");
                if (n == null || n != Math.floor(n)) msg = "A valid integer is required.";
                else if (min != null && n < min) msg = "Ensure this value is greater than or equal to " + min + ".";
                else if (max != null && n > max) msg = "Ensure this value is less than or equal to " + max + ".";
            } else if (type.equals("date")) {
                LocalDate d = parseDate(v), min = parseDate(str(field, "min_date_value")), max = parseDate(str(field, "max_date_value"));
                if (d == null) msg = "Date has wrong format. Use YYYY-MM-DD.";
                else if ((min != null && d.isBefore(min)) || (max != null && d.isAfter(max))) msg = "Date is out of range.";
            }
            if (msg != null) errs.add(key, arr(msg));
        }
        if (errs.size() > 0) throw new Fail(400, errs);
        JsonObject sub = b.deepCopy();
        sub.addProperty("_form", name);
        sub.add("survey", sv.get("id"));
        if (parseTime(str(b, "time")) == null) sub.addProperty("time", fmt(LocalDateTime.now()));
        s.add(a, "form_submissions", sub);
        JsonObject out = sub.deepCopy();
        if (f.has("completion_message")) out.add("completion_message", f.get("completion_message"));
        return created(out);
    }
}
