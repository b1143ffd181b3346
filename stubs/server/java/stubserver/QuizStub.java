/*
 * Stand-in for the quiz server (IApi's api/v1 paths): state in memory, seeded from stub-data.json;
 * every answer is computed from that data and from what the app sent.
 * Login refusals are 403 {"status", "message"}: FA0016 unknown company code, FA0012 unknown user,
 * FA0011 wrong password (or an empty one from a device that is not bound to the user), FA0017
 * expired account. Every other api/v1 path but login, refresh and dreye_register needs a valid
 * "Authorization: Bearer <access token>" and answers 401 without one; an unknown path is 404.
 */
package stubserver;

import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class QuizStub {

    static final class User {
        String id, company, username, password, dreyeUserId, device;
        boolean expired;
        List<Integer> groups = new ArrayList<>();
        Set<Integer> seenSubs = new HashSet<>();
        LinkedHashSet<Integer> wrongSubs = new LinkedHashSet<>();
        LinkedHashSet<Integer> ownSubs = new LinkedHashSet<>();
        Set<String> notes = new LinkedHashSet<>();
        List<long[]> results = new ArrayList<>(); // day, total, answered, correct, usedSeconds
        Map<Integer, Map<Integer, int[]>> examAnswers = new HashMap<>(); // exam -> sub -> answer, status, check, time
        Map<Integer, Double> speakingScores = new LinkedHashMap<>();
        int speakingTurn, levelTurn, tagTurn;
        Map<Integer, Integer> bankTurn = new HashMap<>();
    }

    static final class Exam {
        int id, timeRequired;
        String name;
        List<Integer> groups = new ArrayList<>(), questions = new ArrayList<>();
        long startAt, latestStartAt;
    }

    private final JsonObject data;
    private final long accessTokenMillis;
    private final Map<String, JsonObject> companies = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> questions = new LinkedHashMap<>();
    private final Map<Integer, Integer> questionOfSub = new HashMap<>();
    private final Map<Integer, Exam> exams = new LinkedHashMap<>();
    private final Map<String, Object[]> accessTokens = new HashMap<>(); // token -> user, expiry
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> dreyeAccounts = new LinkedHashMap<>();
    private int tenMinuteTurn;
    private JsonObject lastUpload;

    QuizStub(Reader seed, long accessTokenSeconds) {
        data = new JsonParser().parse(seed).getAsJsonObject();
        accessTokenMillis = accessTokenSeconds * 1000;
        for (JsonElement c : data.getAsJsonArray("companies")) {
            companies.put(c.getAsJsonObject().get("code").getAsString(), c.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsString();
            u.company = o.get("company").getAsString();
            u.username = o.get("username").getAsString();
            u.password = o.get("password").getAsString();
            u.dreyeUserId = o.has("dreye_user_id") ? o.get("dreye_user_id").getAsString() : "";
            u.expired = o.has("expired") && o.get("expired").getAsBoolean();
            for (JsonElement g : o.getAsJsonArray("groups")) {
                u.groups.add(g.getAsInt());
            }
            users.put(u.id, u);
        }
        for (JsonElement e : data.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            questions.put(q.get("id").getAsInt(), q);
            for (JsonElement s : q.getAsJsonArray("sub_question")) {
                questionOfSub.put(s.getAsJsonObject().get("sub_id").getAsInt(), q.get("id").getAsInt());
            }
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : data.getAsJsonArray("exams")) {
            JsonObject o = e.getAsJsonObject();
            List<Integer> groups = new ArrayList<>(), qs = new ArrayList<>();
            o.getAsJsonArray("groups").forEach(g -> groups.add(g.getAsInt()));
            o.getAsJsonArray("questions").forEach(q -> qs.add(q.getAsInt()));
            addExam(o.get("exam_id").getAsInt(), o.get("name").getAsString(), groups,
                    now + o.get("start_min").getAsLong() * 60000, now + o.get("latest_min").getAsLong() * 60000,
                    o.get("time_required").getAsInt(), qs);
        }
        for (JsonElement e : data.getAsJsonArray("dreye_accounts")) {
            dreyeAccounts.put(e.getAsJsonObject().get("email").getAsString(), e.getAsJsonObject());
        }
    }

    /** Adds an exam for the given groups; times are epoch milliseconds. */
    public synchronized void addExam(int id, String name, List<Integer> groups, long startAt, long latestStartAt,
                                     int timeRequiredSeconds, List<Integer> questionIds) {
        Exam x = new Exam();
        x.id = id;
        x.name = name;
        x.groups = groups;
        x.startAt = startAt;
        x.latestStartAt = latestStartAt;
        x.timeRequired = timeRequiredSeconds;
        x.questions = questionIds;
        exams.put(id, x);
    }

    /** Lets every access token handed out so far run out now, as its lifetime would. */
    public synchronized void expireAccessTokens() {
        for (Object[] t : accessTokens.values()) {
            t[1] = 0L;
        }
    }

    /** Forgets every refresh token, as a server restart would. */
    public synchronized void forgetRefreshTokens() {
        refreshTokens.clear();
    }

    /** The device a user is bound to, or null. */
    public synchronized String boundDevice(String userId) {
        return users.get(userId).device;
    }

    /** The group ids a user belongs to now. */
    public synchronized List<Integer> groupsOf(String userId) {
        return new ArrayList<>(users.get(userId).groups);
    }

    /** Sub-question ids the user got wrong (type 6) or starred (type 5). */
    public synchronized List<Integer> userSubs(String userId, int type) {
        User u = users.get(userId);
        return new ArrayList<>(type == 6 ? u.wrongSubs : u.ownSubs);
    }

    /** The body of the last save_exercise_result call. */
    public synchronized JsonObject lastUpload() {
        return lastUpload;
    }

    /** The speaking scores saved for a user, by question id. */
    public synchronized Map<Integer, Double> speakingScores(String userId) {
        return new LinkedHashMap<>(users.get(userId).speakingScores);
    }

    synchronized MockResponse dispatch(String path, RecordedRequest request) {
        String body = request.getBody().readUtf8();
        JsonObject in = body.startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : new JsonObject();
        path = path.replaceFirst("\\?.*$", "");
        switch (path) {
            case "api/v1/security/login":
                return login(in);
            case "api/v1/security/refresh":
                return refresh(bearer(request));
            case "api/v1/dreye_register":
                return dreyeRegister(in);
            default:
                break;
        }
        Matcher m;
        if ((m = Pattern.compile("api/v1/dictionary/word_note/user/(\\w+)").matcher(path)).matches()) {
            return html(notesPage(users.get(m.group(1))));
        }
        if ((m = Pattern.compile("api/v1/exercise/curve_fit/curve_type/6/user/(\\w+)").matcher(path)).matches()) {
            return html(curvePage(users.get(m.group(1))));
        }
        User u = userOf(bearer(request));
        if (u == null) {
            return json(401, message("invalid or expired access token"));
        }
        switch (path) {
            case "api/v1/user/logout": {
                u.device = null;
                accessTokens.values().removeIf(t -> t[0] == u);
                refreshTokens.values().removeIf(x -> x == u);
                JsonObject d = new JsonObject();
                d.addProperty("status", "SUCCESS");
                return ok(wrap(d));
            }
            case "api/v1/user/groups":
                return ok(groupsResp(u.groups));
            case "api/v1/user/company/groups": {
                List<Integer> all = new ArrayList<>();
                companies.get(u.company).getAsJsonArray("groups").forEach(g -> all.add(g.getAsJsonObject().get("id").getAsInt()));
                return ok(groupsResp(all));
            }
            case "api/v1/user/set_groups": {
                u.groups.clear();
                in.getAsJsonArray("group").forEach(g -> u.groups.add(g.getAsJsonObject().get("id").getAsInt()));
                return ok(message("success"));
            }
            case "api/v1/user/user_level": {
                JsonObject d = new JsonObject();
                d.addProperty("user_level", level(u));
                return ok(wrap(d));
            }
            case "api/v1/exercise/questions":
                return ok(questions(u, in.get("code").getAsInt(), in.get("group").getAsInt()));
            case "api/v1/exercise/user_questions":
                return ok(userQuestions(u, in));
            case "api/v1/exercise/user_questions/action":
                return ok(action(u, in));
            case "api/v1/exercise/save_exercise_result":
                return saveResult(u, in);
            case "api/v1/exercise/level_questions":
                return ok(rotate(u, "level", in.get("level_id").getAsInt()));
            case "api/v1/exercise/tag_questions":
                return ok(rotate(u, "tag", in.get("tag_id").getAsInt()));
            case "api/v1/exercise/special_hot_tag_list":
                return ok(tagList());
            case "api/v1/exam/exam_count": {
                JsonObject d = new JsonObject();
                d.addProperty("count", visibleExams(u).size());
                return ok(wrap(d));
            }
            case "api/v1/exam/list":
                return ok(examList(u, in.get("count").getAsInt(), in.get("offset").getAsInt()));
            case "api/v1/exam/exam_status":
                return examStatus(u, in.get("exam_id").getAsInt());
            case "api/v1/exam/questions":
                return examQuestions(u, in.get("exam_id").getAsInt());
            case "api/v1/exercise/speaking_question":
                return ok(speakingQuestion(u));
            case "api/v1/exercise/save_speaking_result":
                for (JsonElement q : in.getAsJsonArray("question_data")) {
                    u.speakingScores.put(q.getAsJsonObject().get("id").getAsInt(), q.getAsJsonObject().get("score").getAsDouble());
                }
                return ok(message("success"));
            case "api/v1/dictionary/word_relative_questions":
                return ok(relatedQuestions(in.get("word").getAsString(), in.get("count").getAsInt()));
            case "api/v1/dictionary/add_word_note": {
                String word = in.get("word").getAsString();
                if (!u.notes.add(word)) {
                    return status403("FA1011", "The word is already in the notes");
                }
                JsonObject r = message("added");
                r.addProperty("status", "SUCCESS");
                return ok(r);
            }
            default:
                break;
        }
        if ((m = Pattern.compile("api/v1/user/best_user/company/(\\w+)").matcher(path)).matches()) {
            return ok(bestUsers(m.group(1)));
        }
        if ((m = Pattern.compile("api/v1/user/user_statistics/user/(\\w+)").matcher(path)).matches()) {
            return ok(statistics(users.get(m.group(1))));
        }
        if ((m = Pattern.compile("api/v1/user_product/user/(\\w+)").matcher(path)).matches()) {
            return ok(products(m.group(1)));
        }
        if ((m = Pattern.compile("api/v1/dictionary/hotwords/count/(\\d+)").matcher(path)).matches()) {
            return ok(hotWords(Integer.parseInt(m.group(1))));
        }
        if ((m = Pattern.compile("api/v1/exercise/user_questions_count/question_type/(\\d+)/item/(\\d+)").matcher(path)).matches()) {
            JsonObject d = new JsonObject();
            d.addProperty("count", (Integer.parseInt(m.group(1)) == 6 ? u.wrongSubs : u.ownSubs).size());
            return ok(wrap(d));
        }
        if ((m = Pattern.compile("api/v1/exam/question_history/user/(\\w+)/exam/(\\d+)").matcher(path)).matches()) {
            return examHistory(users.get(m.group(1)), Integer.parseInt(m.group(2)));
        }
        return json(404, message("no such path: " + path));
    }

    // ---------------------------------------------------------------- accounts and tokens

    private static String bearer(RecordedRequest r) {
        String h = r.getHeader("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
    }

    private User userOf(String token) {
        Object[] t = accessTokens.get(token);
        return t != null && (long) t[1] > System.currentTimeMillis() ? (User) t[0] : null;
    }

    private String newAccessToken(User u) {
        String token = "at-" + UUID.randomUUID();
        accessTokens.put(token, new Object[]{u, System.currentTimeMillis() + accessTokenMillis});
        return token;
    }

    private MockResponse login(JsonObject in) {
        String code = str(in, "company_code"), name = str(in, "username"), pw = str(in, "password");
        String hardware = str(in, "hardware");
        if (!companies.containsKey(code)) {
            return status403("FA0016", "Unknown enterprise code");
        }
        User u = users.values().stream().filter(x -> x.company.equals(code) && x.username.equals(name)).findFirst().orElse(null);
        if (u == null) {
            return status403("FA0012", "Unknown user");
        }
        boolean byDevice = pw.isEmpty() && !hardware.isEmpty() && hardware.equals(u.device);
        if (!byDevice && !u.password.equals(pw)) {
            return status403("FA0011", "Wrong password");
        }
        if (u.expired) {
            return status403("FA0017", "Account expired");
        }
        u.device = hardware;
        String refresh = "rt-" + UUID.randomUUID();
        refreshTokens.put(refresh, u);
        JsonObject r = new JsonObject();
        r.addProperty("access_token", newAccessToken(u));
        r.addProperty("refresh_token", refresh);
        r.addProperty("company", companies.get(code).get("id").getAsString());
        r.addProperty("company_name", companies.get(code).get("name").getAsString());
        r.addProperty("dreye_user_active", !u.dreyeUserId.isEmpty());
        r.addProperty("user_id", u.id);
        r.addProperty("dreye_user_id", u.dreyeUserId);
        return ok(r);
    }

    private MockResponse refresh(String refreshToken) {
        User u = refreshTokens.get(refreshToken);
        if (u == null) {
            return json(401, message("invalid refresh token"));
        }
        JsonObject r = new JsonObject();
        r.addProperty("access_token", newAccessToken(u));
        return ok(r);
    }

    private MockResponse dreyeRegister(JsonObject in) {
        String email = str(in, "email"), pw = str(in, "password");
        JsonObject known = dreyeAccounts.get(email);
        JsonObject d = new JsonObject();
        if (known != null && !known.get("password").getAsString().equals(pw)) {
            d.addProperty("status", "FA0003");
        } else {
            boolean isNew = known == null;
            if (isNew) {
                known = new JsonObject();
                known.addProperty("email", email);
                known.addProperty("password", pw);
                known.addProperty("active", true);
                dreyeAccounts.put(email, known);
            }
            d.addProperty("status", "SUCCESS");
            d.addProperty("new_user", isNew);
            d.addProperty("active", known.get("active").getAsBoolean());
            d.addProperty("dreye_user_id", "D" + (100000 + new ArrayList<>(dreyeAccounts.keySet()).indexOf(email)));
        }
        JsonObject r = wrap(d);
        JsonObject msg = new JsonObject();
        msg.addProperty("code", "user.mgt.success");
        r.add("message", msg);
        return ok(r);
    }

    // ---------------------------------------------------------------- questions

    private JsonArray tagsOf(JsonObject q, String key) {
        JsonArray out = new JsonArray();
        if (q.has(key)) {
            for (JsonElement id : q.getAsJsonArray(key)) {
                for (JsonElement t : data.getAsJsonArray("tags")) {
                    if (t.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                        out.add(tagJson(t.getAsJsonObject()));
                    }
                }
            }
        }
        return out;
    }

    private static JsonObject tagJson(JsonObject t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.get("id").getAsInt());
        o.addProperty("name", t.get("name").getAsString());
        return o;
    }

    private static int correctAnswer(JsonObject sub) {
        for (JsonElement a : sub.getAsJsonArray("answers")) {
            if (a.getAsJsonObject().has("correct")) {
                return a.getAsJsonObject().get("answer_id").getAsInt();
            }
        }
        return 0;
    }

    /** One question as the app's QuestionDataBean, keeping only the listed subs (all when null). */
    private JsonObject questionJson(JsonObject q, Set<Integer> subs, User u, Map<Integer, int[]> answers) {
        JsonObject o = new JsonObject();
        o.addProperty("id", q.get("id").getAsInt());
        o.addProperty("type_id", q.get("type_id").getAsInt());
        o.addProperty("level_id", q.get("level_id").getAsInt());
        o.addProperty("content", q.get("content").getAsString());
        o.addProperty("hide_content", q.has("hide_content") && q.get("hide_content").getAsBoolean());
        o.add("analysis", q.has("analysis") ? q.getAsJsonArray("analysis") : new JsonArray());
        o.add("tag", tagsOf(q, "tags"));
        o.add("special_tag", tagsOf(q, "special_tags"));
        o.add("image", new JsonArray());
        o.add("listen_content", q.has("listen_content") ? q.getAsJsonArray("listen_content") : new JsonArray());
        JsonArray subArr = new JsonArray();
        boolean mistake = false;
        int seq = 0;
        for (JsonElement e : q.getAsJsonArray("sub_question")) {
            JsonObject s = e.getAsJsonObject();
            int subId = s.get("sub_id").getAsInt();
            seq++;
            if (subs != null && !subs.contains(subId)) {
                continue;
            }
            JsonObject so = new JsonObject();
            so.addProperty("sub_id", subId);
            so.addProperty("sequence", seq);
            so.addProperty("content", s.get("content").getAsString());
            so.addProperty("hide_content", false);
            int[] given = answers != null ? answers.get(subId) : null;
            so.addProperty("user_answer_id", given != null ? given[0] : 0);
            so.addProperty("user_answer_status", given != null ? given[1] : 3);
            so.addProperty("answer_check", given != null && given[2] != 0);
            so.addProperty("used_time", given != null ? given[3] : 0);
            boolean subMistake = u != null && u.wrongSubs.contains(subId);
            mistake |= subMistake;
            so.addProperty("is_user_mistake", subMistake);
            so.addProperty("is_user_own", u != null && u.ownSubs.contains(subId));
            JsonArray ans = new JsonArray();
            for (JsonElement a : s.getAsJsonArray("answers")) {
                JsonObject ao = new JsonObject();
                ao.addProperty("answer_id", a.getAsJsonObject().get("answer_id").getAsInt());
                ao.addProperty("content", a.getAsJsonObject().get("content").getAsString());
                ao.addProperty("answer_status", a.getAsJsonObject().has("correct") ? "correct" : "wrong");
                ao.addProperty("hide_content", false);
                ans.add(ao);
            }
            so.add("answer", ans);
            so.add("listen_content", s.has("listen_content") ? s.getAsJsonArray("listen_content") : new JsonArray());
            subArr.add(so);
        }
        o.addProperty("is_user_mistake", mistake);
        o.add("sub_question", subArr);
        return o;
    }

    /** A QuestionResp: questions grouped into listening (type 1) and reading (type 3) exercises. */
    private JsonObject questionResp(List<Integer> ids, Map<Integer, Set<Integer>> subsOf, User u, int code,
                                    int examId, int timeRequired, Map<Integer, int[]> answers) {
        JsonObject listen = exercise(1, "Listening", "聽力"), read = exercise(3, "Reading", "閱讀");
        int count = 0;
        for (int id : ids) {
            JsonObject q = questions.get(id);
            JsonObject qj = questionJson(q, subsOf == null ? null : subsOf.get(id), u, answers);
            count += qj.getAsJsonArray("sub_question").size();
            int type = q.get("type_id").getAsInt();
            (type == 1 || type == 2 ? listen : read).getAsJsonArray("question_data").add(qj);
        }
        JsonArray exercises = new JsonArray();
        for (JsonObject ex : new JsonObject[]{listen, read}) {
            if (ex.getAsJsonArray("question_data").size() > 0) {
                ex.addProperty("time_required", timeRequired);
                exercises.add(ex);
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("count", count);
        d.addProperty("code", code);
        d.addProperty("exam_id", examId);
        d.addProperty("time_required", timeRequired);
        d.add("exercise_data", exercises);
        return wrap(d);
    }

    private static JsonObject exercise(int type, String en, String tw) {
        JsonObject ex = new JsonObject();
        ex.addProperty("type_id", type);
        ex.addProperty("name_en", en);
        ex.addProperty("name_tw", tw);
        ex.add("question_data", new JsonArray());
        return ex;
    }

    private boolean isListening(int id) {
        int type = questions.get(id).get("type_id").getAsInt();
        return type == 1 || type == 2;
    }

    /** code 1 test, 2 listening, 3 reading, 4 ten-minute, 7 AI; group is how many questions. */
    private JsonObject questions(User u, int code, int group) {
        List<Integer> pool = new ArrayList<>();
        int time = group * 600;
        for (int id : questions.keySet()) {
            boolean listening = isListening(id);
            boolean take;
            switch (code) {
                case 2: take = listening; break;
                case 3: take = !listening; break;
                case 4: take = listening == (tenMinuteTurn % 2 == 0); break;
                case 7: take = questionSubs(id).stream().anyMatch(s -> u.wrongSubs.contains(s) || !u.seenSubs.contains(s)); break;
                default: take = true;
            }
            if (take && pool.size() < group) {
                pool.add(id);
            }
        }
        if (code == 4) {
            tenMinuteTurn++;
            time = 600;
        } else if (code == 1) {
            time = 1800;
        }
        return questionResp(pool, null, u, code, 0, time, null);
    }

    private List<Integer> questionSubs(int id) {
        List<Integer> subs = new ArrayList<>();
        questions.get(id).getAsJsonArray("sub_question").forEach(s -> subs.add(s.getAsJsonObject().get("sub_id").getAsInt()));
        return subs;
    }

    /**
     * The user's wrong (6) or own (5) sub-questions, a page of count from offset; practice (sort 0)
     * starts each call one item further on, so that "next" brings the next one.
     */
    private JsonObject userQuestions(User u, JsonObject in) {
        int type = in.get("user_question_type").getAsInt();
        List<Integer> items = new ArrayList<>(type == 6 ? u.wrongSubs : u.ownSubs);
        int offset = in.get("offset").getAsInt(), count = in.get("count").getAsInt();
        if (in.get("sort").getAsInt() == 0 && !items.isEmpty()) {
            int turn = u.bankTurn.merge(type, 1, Integer::sum) - 1;
            java.util.Collections.rotate(items, -(turn % items.size()));
        }
        Map<Integer, Set<Integer>> subsOf = new LinkedHashMap<>();
        for (int i = offset; i < Math.min(items.size(), offset + count); i++) {
            int sub = items.get(i);
            subsOf.computeIfAbsent(questionOfSub.get(sub), k -> new HashSet<>()).add(sub);
        }
        return questionResp(new ArrayList<>(subsOf.keySet()), subsOf, u, in.get("user_question_type").getAsInt(), 0, 0, null);
    }

    private JsonObject action(User u, JsonObject in) {
        boolean open = "open".equals(str(in, "action"));
        for (JsonElement q : in.getAsJsonArray("question_data")) {
            for (JsonElement s : q.getAsJsonObject().getAsJsonArray("sub_questions")) {
                int sub = s.getAsJsonObject().get("sub_id").getAsInt();
                if (open) {
                    u.ownSubs.add(sub);
                } else {
                    u.ownSubs.remove(sub);
                }
            }
        }
        return message("success");
    }

    /** Marks each sent answer right or wrong against the data and keeps the result. */
    private MockResponse saveResult(User u, JsonObject in) {
        lastUpload = in;
        int examId = in.has("exam_id") ? in.get("exam_id").getAsInt() : 0;
        if (examId > 0 && u.examAnswers.containsKey(examId)) {
            return status403("FA1003", "This exam has already been submitted");
        }
        Map<Integer, int[]> answers = new HashMap<>();
        int total = 0, answered = 0, correct = 0, used = 0;
        for (JsonElement ex : in.getAsJsonArray("exercise_data")) {
            for (JsonElement q : ex.getAsJsonObject().getAsJsonArray("question_data")) {
                for (JsonElement s : q.getAsJsonObject().getAsJsonArray("sub_question")) {
                    JsonObject so = s.getAsJsonObject();
                    int subId = so.get("sub_id").getAsInt(), answerId = so.get("answer_id").getAsInt();
                    int time = so.get("used_time").getAsInt();
                    Integer qid = questionOfSub.get(subId);
                    if (qid == null) {
                        continue;
                    }
                    JsonObject sub = null;
                    for (JsonElement e : questions.get(qid).getAsJsonArray("sub_question")) {
                        if (e.getAsJsonObject().get("sub_id").getAsInt() == subId) {
                            sub = e.getAsJsonObject();
                        }
                    }
                    total++;
                    used += time;
                    u.seenSubs.add(subId);
                    int status = 3;
                    // the app sends its first answer's id for a sub-question left unanswered (status 3)
                    if (so.get("answer_status").getAsInt() != 3 && answerId != 0) {
                        answered++;
                        if (answerId == correctAnswer(sub)) {
                            status = 1;
                            correct++;
                            u.wrongSubs.remove(subId);
                        } else {
                            status = 2;
                            u.wrongSubs.add(subId);
                        }
                    }
                    answers.put(subId, new int[]{answerId, status, so.get("answer_check").getAsInt(), time});
                }
            }
        }
        u.results.add(new long[]{today(), total, answered, correct, used});
        if (examId > 0) {
            u.examAnswers.put(examId, answers);
        }
        return ok(message("success"));
    }

    /** Level and tag practice hand out one matching question at a time, in turn. */
    private JsonObject rotate(User u, String kind, int id) {
        List<Integer> match = new ArrayList<>();
        for (JsonObject q : questions.values()) {
            boolean hit = kind.equals("level") ? q.get("level_id").getAsInt() == id
                    : contains(q, "tags", id) || contains(q, "special_tags", id);
            if (hit) {
                match.add(q.get("id").getAsInt());
            }
        }
        List<Integer> pick = new ArrayList<>();
        if (!match.isEmpty()) {
            int turn = kind.equals("level") ? u.levelTurn++ : u.tagTurn++;
            pick.add(match.get(turn % match.size()));
        }
        return questionResp(pick, null, u, 0, 0, 0, null);
    }

    private static boolean contains(JsonObject q, String key, int id) {
        if (q.has(key)) {
            for (JsonElement e : q.getAsJsonArray(key)) {
                if (e.getAsInt() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private JsonObject tagList() {
        JsonArray special = new JsonArray(), hot = new JsonArray();
        for (JsonElement t : data.getAsJsonArray("tags")) {
            (t.getAsJsonObject().get("special").getAsBoolean() ? special : hot).add(tagJson(t.getAsJsonObject()));
        }
        JsonObject d = new JsonObject();
        d.add("special_tag", special);
        d.add("hot_tag", hot);
        return wrap(d);
    }

    private JsonObject relatedQuestions(String word, int count) {
        List<Integer> ids = new ArrayList<>();
        String w = word.toLowerCase(Locale.ROOT);
        for (JsonObject q : questions.values()) {
            if (q.toString().toLowerCase(Locale.ROOT).contains(w) && ids.size() < count) {
                ids.add(q.get("id").getAsInt());
            }
        }
        return questionResp(ids, null, null, 0, 0, 0, null);
    }

    // ---------------------------------------------------------------- exams

    private List<Exam> visibleExams(User u) {
        List<Exam> out = new ArrayList<>();
        for (Exam x : exams.values()) {
            if (x.groups.stream().anyMatch(u.groups::contains)) {
                out.add(x);
            }
        }
        return out;
    }

    /** 1 not started, 0 open, 2 running past its latest start, 4 ended. */
    private static int status(Exam x) {
        long now = System.currentTimeMillis();
        if (now < x.startAt) {
            return 1;
        }
        if (now <= x.latestStartAt) {
            return 0;
        }
        return now <= x.latestStartAt + x.timeRequired * 1000L ? 2 : 4;
    }

    private JsonObject examList(User u, int count, int offset) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        List<Exam> all = visibleExams(u);
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + count); i++) {
            Exam x = all.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("exam_id", x.id);
            o.addProperty("name", x.name);
            o.addProperty("description", x.name);
            o.addProperty("start_at", f.format(new Date(x.startAt)));
            o.addProperty("latest_start_at", f.format(new Date(x.latestStartAt)));
            o.addProperty("time_required", x.timeRequired);
            o.addProperty("status", status(x));
            o.addProperty("user_status", u.examAnswers.containsKey(x.id) ? 1 : 0);
            JsonArray groups = new JsonArray();
            for (int g : x.groups) {
                groups.add(groupJson(g));
            }
            o.add("group", groups);
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("exam", list);
        return wrap(d);
    }

    private MockResponse examStatus(User u, int examId) {
        Exam x = exams.get(examId);
        if (x == null) {
            return status403("FA1002", "No such exam");
        }
        JsonObject e = new JsonObject();
        e.addProperty("status", status(x));
        e.addProperty("user_status", u.examAnswers.containsKey(examId) ? 1 : 0);
        JsonObject d = new JsonObject();
        d.add("exam", e);
        return ok(wrap(d));
    }

    private MockResponse examQuestions(User u, int examId) {
        Exam x = exams.get(examId);
        if (x == null) {
            return status403("FA1002", "No such exam");
        }
        if (x.groups.stream().noneMatch(u.groups::contains)) {
            return status403("FA1005", "This exam is not for your group");
        }
        return ok(questionResp(x.questions, null, u, 0, examId, x.timeRequired, null));
    }

    private MockResponse examHistory(User u, int examId) {
        Exam x = exams.get(examId);
        if (x == null || u == null || !u.examAnswers.containsKey(examId)) {
            return status403("FA1004", "No answers saved for this exam");
        }
        JsonObject r = questionResp(x.questions, null, u, 0, examId, x.timeRequired, u.examAnswers.get(examId));
        int used = 0;
        for (int[] a : u.examAnswers.get(examId).values()) {
            used += a[3];
        }
        r.getAsJsonObject("data").addProperty("used_time", used);
        return ok(r);
    }

    // ---------------------------------------------------------------- users, statistics, words

    private JsonObject groupJson(int id) {
        for (JsonObject c : companies.values()) {
            for (JsonElement g : c.getAsJsonArray("groups")) {
                if (g.getAsJsonObject().get("id").getAsInt() == id) {
                    return g.getAsJsonObject();
                }
            }
        }
        return new JsonObject();
    }

    private JsonObject groupsResp(List<Integer> ids) {
        JsonArray arr = new JsonArray();
        for (int id : ids) {
            arr.add(groupJson(id));
        }
        JsonObject d = new JsonObject();
        d.add("groups", arr);
        return wrap(d);
    }

    /** answered, correct, used seconds and distinct days over all saved results. */
    private static long[] totals(User u) {
        long answered = 0, correct = 0, used = 0, total = 0;
        Set<Long> days = new HashSet<>();
        for (long[] r : u.results) {
            days.add(r[0]);
            total += r[1];
            answered += r[2];
            correct += r[3];
            used += r[4];
        }
        return new long[]{answered, correct, used, days.size(), total};
    }

    /** 1 to 6 from the correct rate of everything answered so far. */
    private static int level(User u) {
        long[] t = totals(u);
        return t[0] == 0 ? 1 : (int) Math.min(6, 1 + (t[1] * 5) / t[0]);
    }

    private JsonObject bestUsers(String companyId) {
        User most = null, rate = null, lvl = null;
        for (User u : users.values()) {
            if (!companies.get(u.company).get("id").getAsString().equals(companyId)) {
                continue;
            }
            long[] t = totals(u);
            if (most == null || t[0] > totals(most)[0]) {
                most = u;
            }
            if (rate == null || t[1] * Math.max(1, totals(rate)[0]) > totals(rate)[1] * Math.max(1, t[0])) {
                rate = u;
            }
            if (lvl == null || level(u) > level(lvl)) {
                lvl = u;
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("max_question_answer_user", most == null ? "" : most.username);
        d.addProperty("best_correct_rate_user", rate == null ? "" : rate.username);
        d.addProperty("best_level_score_user", lvl == null ? "" : lvl.username);
        return wrap(d);
    }

    private JsonObject statistics(User u) {
        long[] t = totals(u);
        JsonObject d = new JsonObject();
        d.addProperty("date_count", t[3]);
        d.addProperty("answer_rate", t[4] == 0 ? 0 : (double) t[0] / t[4]);
        d.addProperty("correct_rate", t[0] == 0 ? 0 : (double) t[1] / t[0]);
        d.addProperty("average_answer_time", t[0] == 0 ? 0 : t[2] / t[0]);
        d.addProperty("total_answer_time", t[2]);
        return wrap(d);
    }

    private JsonObject products(String userId) {
        Map<String, JsonArray> byGroup = new LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("user").getAsString().equals(userId)) {
                JsonObject o = new JsonObject();
                o.addProperty("product_name", p.get("name").getAsString());
                o.addProperty("product_license", p.get("license").getAsString());
                o.addProperty("expire_date", p.get("expire").getAsString());
                byGroup.computeIfAbsent(p.get("group").getAsString(), k -> new JsonArray()).add(o);
            }
        }
        JsonArray arr = new JsonArray();
        byGroup.forEach((name, list) -> {
            JsonObject g = new JsonObject();
            g.addProperty("name", name);
            g.add("data", list);
            arr.add(g);
        });
        JsonObject r = new JsonObject();
        r.add("data", arr);
        JsonObject msg = new JsonObject();
        msg.addProperty("code", "success");
        r.add("message", msg);
        return r;
    }

    /** n hot words starting from the word of the day. */
    private JsonObject hotWords(int n) {
        JsonArray words = data.getAsJsonArray("hot_words"), out = new JsonArray();
        int start = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        for (int i = 0; i < n; i++) {
            JsonObject w = new JsonObject();
            w.addProperty("di_word", words.get((start + i) % words.size()).getAsString());
            out.add(w);
        }
        JsonObject r = new JsonObject();
        r.add("data", out);
        return r;
    }

    private JsonObject speakingQuestion(User u) {
        JsonArray all = data.getAsJsonArray("speaking");
        JsonObject s = all.get(u.speakingTurn++ % all.size()).getAsJsonObject();
        JsonObject q = new JsonObject();
        q.addProperty("id", s.get("id").getAsInt());
        q.addProperty("content", s.get("content").getAsString());
        q.addProperty("hide_content", false);
        q.addProperty("type_id", 4);
        JsonArray list = new JsonArray();
        list.add(q);
        JsonObject d = new JsonObject();
        d.add("question_data", list);
        return wrap(d);
    }

    private static String notesPage(User u) {
        StringBuilder b = new StringBuilder("<html><body><h3>Word notes</h3><ul>");
        if (u != null) {
            for (String w : u.notes) {
                String q = URLEncoder.encode(w, StandardCharsets.UTF_8);
                b.append("<li>").append(w)
                        .append(" <a href=\"https://dicts.example/quiz/practice?w=").append(q).append("\">practice</a>")
                        .append(" <a href=\"https://dicts.example/quiz/addnote?w=").append(q).append("\">add</a></li>");
            }
        }
        return b.append("</ul></body></html>").toString();
    }

    private static String curvePage(User u) {
        StringBuilder b = new StringBuilder("<html><body><h3>Results</h3><table>");
        if (u != null) {
            for (long[] r : u.results) {
                b.append("<tr><td>").append(r[0]).append("</td><td>").append(r[3]).append('/').append(r[2]).append("</td></tr>");
            }
        }
        return b.append("</table></body></html>").toString();
    }

    // ---------------------------------------------------------------- helpers

    private static long today() {
        return System.currentTimeMillis() / 86_400_000L;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject wrap(JsonObject d) {
        JsonObject r = new JsonObject();
        r.add("data", d);
        return r;
    }

    private static JsonObject message(String m) {
        JsonObject r = new JsonObject();
        r.addProperty("message", m);
        return r;
    }

    static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse ok(JsonObject body) {
        return json(200, body);
    }

    private static MockResponse status403(String status, String msg) {
        JsonObject r = message(msg);
        r.addProperty("status", status);
        return json(403, r);
    }

    private static MockResponse html(String page) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
    }
}
