// Stand-in for the app's backend: the scripts, by name, each computed from the request and the state
// in Backend (never a canned answer). Used by the tests and the start command.
package co.raldalin.backend;

import co.raldalin.backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import static co.raldalin.backend.Backend.*;

final class Scripts {

    interface Handler {
        JSONObject run(Map<String, String> p, User u) throws Exception;
    }

    /** auth: the script acts for a user and answers 401 without matching Basic credentials. */
    record Route(boolean auth, Handler handler) {
    }

    static final Map<String, Route> ROUTES = new HashMap<>();

    static {
        open("get_country.php", Scripts::getCountry);
        open("cash_registerv1.php", Scripts::register);
        open("loginv1.php", Scripts::login);
        open("forgotpassword.php", Scripts::forgotPassword);
        open("fb_signup.php", Scripts::fbSignup);
        user("verifycodev1.php", Scripts::verifyCode);
        user("resend.php", (p, u) -> { sendSms(u); return ok().put("msg", "Code sent"); });
        user("editmobilev1.php", Scripts::editMobile);
        user("homev3.php", Scripts::home);
        user("app_click.php", Scripts::click);
        user("inprogress.php", Scripts::inProgress);
        user("install.php", Scripts::install);
        user("uninstall.php", Scripts::uninstall);
        user("share_and_earn.php", Scripts::shareAndEarn);
        user("app_retainv1.php", Scripts::retain);
        user("notifications.php", (p, u) -> settings(u));
        user("save_notifications.php", Scripts::saveNotification);
        user("update_profile.php", Scripts::updateProfile);
        user("quiz_questions.php", Scripts::quiz);
        user("quiz_submitv1.php", Scripts::quizSubmit);
        user("wallet_historyv1.php", (p, u) -> ok().put("response", new JSONArray(u.wallet)));
        user("recharge_historyv1.php", (p, u) -> ok().put("response", new JSONArray(u.redemptions)));
        user("refernearn.php", Scripts::referData);
        user("total_points.php", (p, u) -> ok().put("points", u.points).put("note_txt", u.points > 0
                ? "Your " + u.points + " points are added to your balance at the end of the month." : ""));
        user("redeem_details.php", Scripts::redeemDetails);
        user("redeem_options.php", Scripts::redeem);
        user("recharge_success.php", Scripts::recharge);
        user("operators.php", Scripts::operators);
        user("network.php", Scripts::network);
        user("contestv2.php", Scripts::contest);
        user("contest_updatev1.php", Scripts::contestUpdate);
        user("return_response_videos4.php", Scripts::video);
        user("status_spinner.php", (p, u) -> ok().put("spins", spinsLeft(u)));
        user("add_spinner.php", Scripts::spin);
    }

    static void open(String script, Handler h) {
        ROUTES.put(script, new Route(false, h));
    }

    static void user(String script, Handler h) {
        ROUTES.put(script, new Route(true, h));
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("success", 1);
    }

    static JSONObject fail(int success, String msg) throws Exception {
        return new JSONObject().put("success", success).put("msg", msg);
    }

    static String cur(User u) throws Exception {
        return country(u.countryCode).getString("currency");
    }

    // ---- sign-up and sign-in ----

    static JSONObject getCountry(Map<String, String> p, User u) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < countries.length(); i++)
            list.put(countries.getJSONObject(i).getString("name") + " - +" + countries.getJSONObject(i).getString("code"));
        return ok().put("country_codes", list).put("country", app.getString("default_country"));
    }

    static JSONObject register(Map<String, String> p, User none) throws Exception {
        String email = p.getOrDefault("email", "").trim(), mobile = p.getOrDefault("mobile", "").trim();
        for (User x : users.values())
            if (x.email.equalsIgnoreCase(email)) return fail(2, "Email already registered");
        for (User x : users.values())
            if (x.mobile.equals(mobile)) return fail(3, "Mobile number already registered");
        User u = signUp(p);
        if (u.countryCode.equals("91")) sendSms(u);
        else u.verified = true;
        return session(u);
    }

    /** Facebook sign-up: a new email becomes a verified user (1); a registered one gets its password back (2). */
    static JSONObject fbSignup(Map<String, String> p, User none) throws Exception {
        User known = Backend.user(p.getOrDefault("email", "").trim());
        if (known != null) return ok().put("success", 2).put("password", known.password);
        for (int i = 0; i < countries.length(); i++)
            if (countries.getJSONObject(i).getString("name").equals(app.getString("default_country")))
                p.put("country_code", countries.getJSONObject(i).getString("code"));
        User u = signUp(p);
        u.verified = true;
        u.profile.put("dob", p.getOrDefault("birthday", ""));
        return session(u);
    }

    /** A new user from the posted details; the referer, if any, gets the referral credits. */
    static User signUp(Map<String, String> p) throws Exception {
        User u = new User();
        u.id = String.valueOf(++nextId);
        u.name = p.getOrDefault("uname", "");
        u.email = p.getOrDefault("email", "").trim();
        u.mobile = p.getOrDefault("mobile", "").trim();
        u.password = p.getOrDefault("pass", "");
        u.gender = p.getOrDefault("gender", "");
        u.countryCode = p.getOrDefault("country_code", "").replace("+", "").trim();
        u.country = country(u.countryCode).getString("name");
        for (String pkg : p.getOrDefault("apps", "").split("[\\s,\\[\\]\"]+"))
            if (!pkg.isEmpty()) u.installs.put(pkg, new int[]{0, today()}); // installed before any click
        User referer = users.get(p.getOrDefault("referer", "").replace("CN", "").trim());
        users.put(u.id, u);
        if (referer != null) {
            u.referer = referer.id;
            credit(referer, app.getDouble("refer_bonus"), "Referral: " + u.name);
            for (int i = 0; i < offers.length(); i++) {
                JSONObject o = offers.getJSONObject(i);
                if (o.getString("type").equals("shareearn") && referrals(referer) >= o.getInt("share_count")
                        && referer.credited.add(o.getInt("off_id")))
                    credit(referer, o.getDouble("credits"), o.getString("sponsor_name"));
            }
        }
        return u;
    }

    /** The account fields the register, verify and login callers store. */
    static JSONObject session(User u) throws Exception {
        JSONObject c = country(u.countryCode);
        String cur = c.getString("currency");
        return ok().put("id", u.id).put("userid", u.id).put("username", u.name).put("password", u.password)
                .put("email", u.email).put("mobilenumber", u.mobile).put("country_code", u.countryCode)
                .put("gender", u.gender).put("dob", u.profile.getOrDefault("dob", ""))
                .put("occupation", u.profile.getOrDefault("occupation", ""))
                .put("income", u.profile.getOrDefault("income", "")).put("city", u.profile.getOrDefault("city", ""))
                .put("balance", money(u.balance)).put("amount_type", URLEncoder.encode(cur, "UTF-8"))
                .put("video", c.getInt("videos") > 0).put("video_count", videosLeft(u))
                .put("video_text", "Watch a video and earn " + cur + money(c.getDouble("video_credit")) + ". "
                        + c.getInt("videos") + " videos a day.")
                .put("invite_text", inviteText(u)).put("contest", contest.getJSONArray("tasks").length() > 0)
                .put("contest_url", app.getString("contest_url")).put("spinner_show", spinsLeft(u) > 0)
                .put("popup_txt", "Welcome " + u.name + "! Complete offers to earn " + cur + ".")
                .put("popup_text", "Welcome back " + u.name + "! Your balance is " + cur + money(u.balance) + ".")
                .put("popup_show", false).put("first_launch", u.lastLoginDay == null)
                .put("image_50", app.getString("image_50")).put("image_10", app.getString("image_10"))
                .put("app_version", app.getInt("app_version"));
    }

    static JSONObject verifyCode(Map<String, String> p, User u) throws Exception {
        if (!u.verified) {
            String code = p.getOrDefault("code", "");
            if (code.isEmpty() || !code.equals(u.code)) return fail(0, "Wrong code entered");
            u.verified = true;
        }
        return session(u);
    }

    static JSONObject editMobile(Map<String, String> p, User u) throws Exception {
        String mobile = p.getOrDefault("mobile", "").trim();
        for (User x : users.values())
            if (x != u && x.mobile.equals(mobile)) return fail(0, "Mobile Already exists");
        u.mobile = mobile;
        u.countryCode = p.getOrDefault("country_code", u.countryCode);
        u.country = country(u.countryCode).getString("name");
        u.verified = false;
        sendSms(u);
        return ok().put("msg", "Code sent to " + mobile);
    }

    static JSONObject login(Map<String, String> p, User none) throws Exception {
        String name = p.getOrDefault("username", "").trim();
        User u = null;
        for (User x : users.values())
            if (x.email.equalsIgnoreCase(name) || x.mobile.equals(name)) u = x;
        if (u == null || !u.password.equals(p.getOrDefault("password", ""))) return fail(4, "Please enter valid login details");
        if (u.banned) return fail(3, "You are banned");
        if (!u.emailConfirmed) return fail(5, "Please verify your email address");
        if (!u.verified) {
            sendSms(u);
            return session(u).put("success", 2);
        }
        JSONObject r = session(u).put("popup_show", u.lastLoginDay == null || u.lastLoginDay != today());
        u.lastLoginDay = today();
        return r;
    }

    static JSONObject forgotPassword(Map<String, String> p, User none) throws Exception {
        User u = Backend.user(p.getOrDefault("email", ""));
        if (u == null) return fail(0, "Email not registered");
        sendMail(u.email, "Reset your password: http://www.server.example/reset?user=" + u.id + "&t=" + (++events));
        return ok().put("msg", "Password reset link has been sent to your email address");
    }

    // ---- offers ----

    static String inviteText(User u) throws Exception {
        return "Join me and earn free rewards: " + app.getString("invite_link") + u.id;
    }

    static String referEarn(User u) throws Exception {
        return "Earn " + cur(u) + money(app.getDouble("refer_bonus")) + " for every friend who joins with your link.";
    }

    static int referrals(User u) {
        int n = 0;
        for (User x : users.values())
            if (u.id.equals(x.referer)) n++;
        return n;
    }

    /** Days the offer's package has been installed (the install day is day 1), or 0. */
    static int daysInstalled(User u, JSONObject o) {
        int[] in = u.installs.get(o.optString("package_name"));
        return in == null ? 0 : today() - in[1] + 1;
    }

    static int retainDays(JSONObject o) throws Exception {
        JSONArray steps = o.getJSONArray("retain_steps");
        return steps.getJSONObject(steps.length() - 1).getInt("days");
    }

    /** Paid, and for a retention offer also kept installed through its last step. */
    static boolean done(User u, JSONObject o) throws Exception {
        if (!u.credited.contains(o.getInt("off_id"))) return false;
        return !o.getString("type").equals("appretain") || !u.installs.containsKey(o.getString("package_name"))
                || daysInstalled(u, o) >= retainDays(o);
    }

    static JSONObject home(Map<String, String> p, User u) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < offers.length(); i++)
            if (!done(u, offers.getJSONObject(i))) list.put(offers.getJSONObject(i));
        return ok().put("response", list).put("invite_text", inviteText(u)).put("refer_earn", referEarn(u));
    }

    static JSONObject inProgress(Map<String, String> p, User u) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.getJSONObject(i);
            if (u.clicks.containsKey(o.getInt("off_id")) && !done(u, o)) list.put(o);
        }
        return ok().put("response", list).put("spl_url", app.getString("spl_url")).put("refer_earn", referEarn(u));
    }

    /** Records the first click; a click-and-earn offer is paid on it. */
    static JSONObject click(Map<String, String> p, User u) throws Exception {
        JSONObject o = offer(Integer.parseInt(p.getOrDefault("off_id", "0")));
        if (o == null) return fail(0, "No such offer");
        u.clicks.putIfAbsent(o.getInt("off_id"), ++events);
        if (o.getString("type").equals("clicknearn") && u.credited.add(o.getInt("off_id")))
            credit(u, o.getDouble("credits"), o.getString("sponsor_name"));
        return ok().put("amount", money(u.balance));
    }

    /** Pays, once, each clicked offer of this package when the install follows the click. */
    static JSONObject install(Map<String, String> p, User u) throws Exception {
        String pkg = p.getOrDefault("package", "");
        u.installs.putIfAbsent(pkg, new int[]{++events, today()});
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.getJSONObject(i);
            Integer click = u.clicks.get(o.getInt("off_id"));
            if (!pkg.isEmpty() && pkg.equals(o.getString("package_name")) && click != null
                    && click < u.installs.get(pkg)[0] && u.credited.add(o.getInt("off_id")))
                credit(u, o.getDouble("credits"), o.getString("sponsor_name"));
        }
        return ok().put("amount", money(u.balance));
    }

    static JSONObject uninstall(Map<String, String> p, User u) throws Exception {
        String pkg = p.getOrDefault("package", "");
        u.installs.remove(pkg);
        u.uninstalls.add(pkg);
        return ok().put("package", pkg);
    }

    static JSONObject shareAndEarn(Map<String, String> p, User u) throws Exception {
        JSONObject o = offer(Integer.parseInt(p.getOrDefault("off_id", "0")));
        if (o == null) return fail(0, "No such offer");
        int total = o.optInt("share_count");
        return ok().put("share_count", total).put("install_count", Math.min(referrals(u), total));
    }

    static JSONObject retain(Map<String, String> p, User u) throws Exception {
        JSONObject o = offer(Integer.parseInt(p.getOrDefault("off_id", "0")));
        if (o == null || !o.has("retain_steps")) return fail(0, "No such offer");
        Integer click = u.clicks.get(o.getInt("off_id"));
        int[] in = u.installs.get(o.getString("package_name"));
        if (in != null && (click == null || in[0] < click)) return ok().put("status", 0).put("fire", 0);
        JSONArray steps = new JSONArray();
        JSONArray cat = o.getJSONArray("retain_steps");
        for (int i = 0; i < cat.length(); i++)
            steps.put(new JSONObject().put("text", cat.getJSONObject(i).getString("text"))
                    .put("days", cat.getJSONObject(i).getInt("days")).put("complete", daysInstalled(u, o)));
        return ok().put("status", 1).put("fire", in != null ? 1 : 0).put("credit", o.getString("credits"))
                .put("response", steps);
    }

    // ---- settings ----

    static JSONObject settings(User u) throws Exception {
        JSONObject r = ok();
        for (Map.Entry<String, Integer> e : u.settings.entrySet()) r.put(e.getKey(), e.getValue());
        return r;
    }

    static JSONObject saveNotification(Map<String, String> p, User u) throws Exception {
        String type = p.getOrDefault("type", "");
        if (!u.settings.containsKey(type)) return fail(0, "Unknown setting");
        u.settings.put(type, Integer.parseInt(p.getOrDefault("value", "0")));
        return settings(u);
    }

    static JSONObject updateProfile(Map<String, String> p, User u) throws Exception {
        String type = p.getOrDefault("type", ""), value = p.getOrDefault("value", "");
        if (type.equals("gender")) u.gender = value;
        else if (type.matches("dob|occupation|income|city")) u.profile.put(type, value);
        else return fail(0, "Unknown field");
        return ok().put(type, value);
    }

    // ---- quiz, contest, videos, spins ----

    /** The day's four questions, rotating through the catalogue. */
    static JSONArray todaysQuestions() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < Math.min(4, quiz.length()); i++)
            list.put(quiz.getJSONObject(Math.floorMod(today() + i, quiz.length())));
        return list;
    }

    static JSONObject quiz(Map<String, String> p, User u) throws Exception {
        JSONArray all = todaysQuestions(), left = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (!u.quizAnswered.contains(today() + ":" + all.getJSONObject(i).getInt("quiz_id"))) left.put(all.getJSONObject(i));
        if (left.length() == 0) return fail(0, "You have answered today's quiz. Come back tomorrow for more.");
        JSONObject c = country(u.countryCode);
        String amount = c.has("quiz_amount") ? money(c.getDouble("quiz_amount")) : String.valueOf(c.getInt("quiz_points") * all.length());
        return ok().put("quiz_amount", amount).put("response", left);
    }

    /** A right answer (the app submits only those): its share of the day's amount, or points, once. */
    static JSONObject quizSubmit(Map<String, String> p, User u) throws Exception {
        String qid = p.getOrDefault("question_id", "");
        JSONArray all = todaysQuestions();
        boolean open = false;
        for (int i = 0; i < all.length(); i++) open |= String.valueOf(all.getJSONObject(i).getInt("quiz_id")).equals(qid);
        if (!open || !u.quizAnswered.add(today() + ":" + qid))
            return fail(0, "This question is not open").put("amount", money(u.balance));
        JSONObject c = country(u.countryCode);
        if (c.has("quiz_amount")) credit(u, c.getDouble("quiz_amount") / all.length(), "Daily quiz");
        else u.points += c.getInt("quiz_points");
        return ok().put("amount", money(u.balance));
    }

    static JSONObject contest(Map<String, String> p, User u) throws Exception {
        JSONArray tasks = contest.getJSONArray("tasks");
        JSONObject r = ok().put("contest", tasks).put("Winner", contest.getJSONArray("winners"))
                .put("rate_text", contest.getString("rate_text")).put("user_type", u.countryCode.equals("91"))
                .put("like_status", u.contestTasks.contains("like") ? 1 : 0)
                .put("rate_status", u.contestTasks.contains("rate") ? 1 : 0)
                .put("winner", contest.getJSONArray("winners").length() > 0)
                .put("done", new JSONArray(u.contestTasks));
        for (String t : new String[]{"share", "install", "like", "rate"}) r.put(t, false);
        for (int i = 0; i < tasks.length(); i++) r.put(tasks.getJSONObject(i).getString("type"), true);
        return r;
    }

    static JSONObject contestUpdate(Map<String, String> p, User u) throws Exception {
        String type = p.getOrDefault("type", "");
        JSONArray tasks = contest.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++)
            if (tasks.getJSONObject(i).getString("type").equals(type)) {
                u.contestTasks.add(type);
                return ok().put("type", type);
            }
        return fail(0, "No such task");
    }

    static int videosLeft(User u) throws Exception {
        if (u.videoDay != today()) {
            u.videoDay = today();
            u.videosWatched = 0;
        }
        return country(u.countryCode).getInt("videos") - u.videosWatched;
    }

    static JSONObject video(Map<String, String> p, User u) throws Exception {
        int left = videosLeft(u);
        if (left <= 0) return fail(0, "No more videos today").put("video_count", 0);
        u.videosWatched++;
        credit(u, country(u.countryCode).getDouble("video_credit"), "Video reward");
        return ok().put("video_count", left - 1).put("amount", money(u.balance));
    }

    static int spinsLeft(User u) throws Exception {
        if (u.spinDay != today()) {
            u.spinDay = today();
            u.spinsUsed = 0;
        }
        return app.getInt("spins_per_day") - u.spinsUsed;
    }

    /** The prizes are given in turn, so a test can tell the next one from spinsTotal. */
    static JSONObject spin(Map<String, String> p, User u) throws Exception {
        if (spinsLeft(u) <= 0) return fail(2, "No spins left today. Come back tomorrow!").put("spins", 0).put("amount", money(u.balance));
        JSONArray prizes = app.getJSONArray("prizes");
        double prize = prizes.getDouble(u.spinsTotal++ % prizes.length());
        u.spinsUsed++;
        credit(u, prize, "Spin reward");
        return ok().put("amount", money(u.balance)).put("spins", spinsLeft(u))
                .put("msg", "You won " + cur(u) + money(prize) + "!");
    }

    // ---- balance, referrals, redeem ----

    static JSONObject referData(Map<String, String> p, User u) throws Exception {
        double sum = 0;
        for (JSONObject w : u.wallet)
            if (w.getString("offer_name").startsWith("Referral")) sum += w.getDouble("amount");
        return ok().put("count", String.valueOf(referrals(u))).put("amount", money(sum));
    }

    static JSONObject redeemDetails(Map<String, String> p, User u) throws Exception {
        JSONObject c = country(u.countryCode);
        JSONObject r = ok().put("paytm_minimum", c.getInt("paytm_minimum"));
        for (String k : new String[]{"paypal", "paytm", "amazon", "normal", "paypal_amount", "amazon_amount"}) r.put(k, c.get(k));
        return r;
    }

    /** Debits and records a pending redemption, or answers 2 with why not; "amount" is the balance. */
    static JSONObject payout(User u, String amountText, double min, String type, String to, String operator) throws Exception {
        double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            return fail(2, "Enter a valid amount").put("amount", money(u.balance));
        }
        if (amount > u.balance) return fail(2, "You do not have enough balance").put("amount", money(u.balance));
        if (amount < min || amount <= 0) return fail(2, "Minimum amount is " + cur(u) + money(min)).put("amount", money(u.balance));
        u.balance = Math.round((u.balance - amount) * 100) / 100.0;
        u.redemptions.add(0, new JSONObject().put("txid", "RD" + (++txCount)).put("type", type).put("mobilenumber", to)
                .put("amount", money(amount)).put("status", "Pending").put("today", date()).put("operator", operator));
        return ok().put("amount", money(u.balance))
                .put("msg", "Your request for " + cur(u) + money(amount) + " is received and will be processed soon.");
    }

    static JSONObject redeem(Map<String, String> p, User u) throws Exception {
        String type = p.getOrDefault("type", "");
        JSONObject c = country(u.countryCode);
        if (!type.matches("paytm|paypal|amazon") || !c.getBoolean(type))
            return fail(2, "This option is not available in your country").put("amount", money(u.balance));
        double min = c.getInt("paytm_minimum");
        if (!type.equals("paytm")) {
            min = Double.MAX_VALUE;
            JSONArray amounts = c.getJSONArray(type + "_amount");
            for (int i = 0; i < amounts.length(); i++) min = Math.min(min, amounts.getDouble(i));
        }
        String label = Character.toUpperCase(type.charAt(0)) + type.substring(1);
        return payout(u, p.getOrDefault("amount", ""), min, label,
                type.equals("paytm") ? p.getOrDefault("mobile", "") : p.getOrDefault("email", ""), "");
    }

    static JSONObject recharge(Map<String, String> p, User u) throws Exception {
        String operator = null;
        JSONArray ops = operators.getJSONArray("operators");
        for (int i = 0; i < ops.length(); i++)
            if (ops.getJSONObject(i).getString("code").equals(p.getOrDefault("operator", ""))) operator = ops.getJSONObject(i).getString("name");
        if (operator == null) return fail(2, "Please choose your network operator").put("amount", money(u.balance));
        return payout(u, p.getOrDefault("amount", ""), operators.getDouble("recharge_amount"), "Recharge",
                p.getOrDefault("mobile", ""), operator);
    }

    static JSONObject operators(Map<String, String> p, User u) throws Exception {
        JSONArray list = new JSONArray().put("Select");
        JSONArray ops = operators.getJSONArray("operators");
        for (int i = 0; i < ops.length(); i++)
            list.put(ops.getJSONObject(i).getString("name") + "-" + ops.getJSONObject(i).getString("code"));
        return ok().put("operators", list).put("recharge_amount", operators.getDouble("recharge_amount"))
                .put("recharge_down", operators.getBoolean("recharge_down")).put("down_message", operators.getString("down_message"));
    }

    static JSONObject network(Map<String, String> p, User u) throws Exception {
        String number = p.getOrDefault("number", "");
        JSONArray ops = operators.getJSONArray("operators");
        for (int i = 0; i < ops.length(); i++) {
            JSONArray prefixes = ops.getJSONObject(i).getJSONArray("prefixes");
            for (int j = 0; j < prefixes.length(); j++)
                if (prefixes.getString(j).equals(number))
                    return ok().put("operator", ops.getJSONObject(i).getString("name") + "-" + ops.getJSONObject(i).getString("code"));
        }
        return fail(0, "Operator not found");
    }
}
