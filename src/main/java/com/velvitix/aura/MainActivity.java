/*
 * Hosts the whole app in one activity: onCreate builds the store, account, billing, sync,
 * saved-item and plan objects, then render clears one vertical layout inside a scroll view and
 * refills it for the current destination. Navigation state is the screen and recent strings, with
 * AuraNavigation choosing the start, back target and titles; show resets the per-screen message
 * and review before rendering. Callbacks from account, billing and personalization arrive through
 * changed, which rebuilds only screens without text input. Blocking calls go through background,
 * which runs them on one worker thread and posts the answer to the main thread, showing it only if
 * the user is still on the screen that started it.
 */
package com.velvitix.aura;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: creates the account, subscription, sync, saved-item and plan classes once,
 * joins them, and shows one destination of AuraNavigation at a time, built in code. Network work
 * runs on one worker thread and its results are posted back to the main thread.
 */
public final class MainActivity extends Activity {
    /**
     * Each row is a preference key, a switch label and its default as text; settings parses the
     * default with Boolean.parseBoolean, so anything other than true reads as false.
     */
    private static final String[][] FLAGS = {
            {"cleanup", "Remove filler words", "true"},
            {"snippets_enabled", "Snippet commands", "true"},
            {"translate_tamil", "Tamil to English", "false"},
            {"ai", "AI rewrite with your key", "false"},
            {"offline", "Offline (on-device speech, no AI)", "false"},
            {"bubble_fast", "Fast bubble (skip AI)", "true"}};
    /**
     * Carries worker results back to the UI thread, where views may be touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so background calls run one at a time in the order they were started.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private AuraStore store;
    private FirebaseAccount account;
    private PlaySubscriptions subscriptions;
    private FirebasePersonalization personalization;
    private SavedPersonalization saved;
    private AuraCloudSync cloud;
    private FirebasePlans plans;
    private PlanCatalog catalog;
    private SpeechSession composer;
    /**
     * The uid seen last by the session listener, compared to tell a real account change from
     * another event for the same account.
     */
    private String sessionUid;
    /**
     * screen is the destination shown now and recent the one before it; back navigation reads
     * both.
     */
    private String screen = "home";
    private String recent = "home";
    /** The last result or error of an action on this screen. */
    private String message = "";
    /**
     * Text from the last composer dictation, kept across renders so the result and its Copy button
     * survive rebuilding.
     */
    private String composed = "";
    /**
     * True from Start until the result or an error arrives; it picks the composer button's label.
     */
    private boolean listening;
    /**
     * The payload snapshot shown for review before pairing; null means the review step has not
     * started, and show clears it on every navigation.
     */
    private JSONObject reviewed;
    private LinearLayout content;
    /**
     * The notice of the current render; each render replaces it, so callers always update the live
     * view.
     */
    private TextView notice;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = new AuraStore(this);
        account = new FirebaseAccount(this);
        // Billing updates call changed, which redraws only the screens that can be rebuilt safely.
        subscriptions = new PlaySubscriptions(this, account, this::changed);
        cloud = new AuraCloudSync(this, store);
        // Receives cloud::enabled as a method reference, so the legacy sync state is read when it
        // is called rather than copied now.
        personalization = new FirebasePersonalization(this, account, store, this::changed, cloud::enabled);
        // this.saved, because the Bundle parameter named saved shadows the field here.
        this.saved = new SavedPersonalization(store, account);
        plans = new FirebasePlans(this);
        // The proposed catalog shows until loadPlans replaces it with the fetched one.
        catalog = PlanCatalog.proposed(this);
        sessionUid = account.uid();
        // Order on each session event: billing is told first, personalization only when the uid
        // changed, then the screen is refreshed.
        account.setSessionListener(() -> {
            subscriptions.accountChanged();
            // Only a real change of account forces a new review of the device profile.
            if (!sessionUid.equals(account.uid())) {
                sessionUid = account.uid();
                personalization.identityChanged();
            }
            changed();
        });
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(new AuraBackdrop());
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int space = AuraUi.dp(this, BrandTheme.SPACE_LG);
        content.setPadding(space, space, space, space);
        scroll.addView(content);
        setContentView(scroll);
        // A restored Bundle carries the destination saved by onSaveInstanceState; AuraNavigation
        // weighs it against the setup state to pick the first screen, and a fresh start passes
        // null.
        show(AuraNavigation.initialDestination(setupComplete(),
                saved == null ? null : saved.getString("destination")));
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the destination survives recreation; the message, a pending review and typed text
        // do not.
        state.putString("destination", screen);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rendering on every resume also refreshes the setup checks after the user returns from
        // the system's microphone or accessibility settings.
        subscriptions.refresh();
        personalization.foreground();
        render();
    }

    @Override protected void onPause() {
        // Billing and personalization stop their foreground work before the activity itself
        // pauses.
        subscriptions.pause();
        personalization.background();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (composer != null) composer.destroy();
        personalization.close();
        subscriptions.close();
        account.close();
        // shutdownNow interrupts a running background call; any result it still posts is dropped
        // by the isDestroyed check.
        work.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Home is the root, so back leaves the activity only from there.
        if ("home".equals(screen)) super.onBackPressed();
        else {
            // AuraNavigation chooses where back goes from the screen being left and the one seen
            // before it.
            show(AuraNavigation.returnDestination(screen, recent));
            // show has already switched screen, so recent becomes the parent of the destination
            // just shown, replacing the screen that was left.
            recent = AuraNavigation.parent(screen);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's up arrow is handled, and it behaves exactly like back.
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        onBackPressed();
        return true;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Any answer re-renders so the setup check marks show the new permission state; the result
        // arrays themselves are not read.
        render();
    }

    void show(String destination) {
        // Reopening the current destination keeps recent unchanged.
        if (!destination.equals(screen)) recent = screen;
        screen = destination;
        message = "";
        reviewed = null;
        // Each visit to plans starts a fetch; this render shows the current catalog until the
        // fetched one is posted.
        if ("plans".equals(destination)) loadPlans();
        render();
    }

    /** Account, sync and billing changes rebuild screens without text fields; others keep input. */
    private void changed() {
        if (isDestroyed()) return;
        // On any other screen only the notice text changes, leaving typed input and scroll
        // position in place.
        if ("home".equals(screen) || "setup".equals(screen) || "account".equals(screen)
                || "plans".equals(screen)) render();
        else if (notice != null) notice.setText(notices());
    }

    private void render() {
        setTitle(AuraNavigation.title(screen));
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(!"home".equals(screen));
        // Every render rebuilds all views from scratch, so text typed into fields is lost.
        content.removeAllViews();
        TextView title = AuraUi.display(this, AuraNavigation.title(screen), BrandTheme.TYPE_TITLE);
        content.addView(title);
        notice = AuraUi.text(this, notices(), BrandTheme.TYPE_BODY, AuraUi.MUTED);
        notice.setTag("notice");
        content.addView(notice);
        switch (screen) {
            case "setup" -> setup();
            case "practice" -> practice();
            case "composer" -> composer();
            case "history" -> history();
            case "settings" -> settings();
            case "dictionary" -> entries("dictionary", "Spoken form", "Written form");
            case "snippets" -> entries("snippets", "Trigger", "Snippet text");
            case "styles" -> styles();
            case "login" -> login();
            case "account" -> account();
            case "plans" -> plans();
            case "library" -> library();
            default -> home();
        }
    }

    private String notices() {
        // Account and plans add their service notices under the screen's own message; other
        // screens show only the message.
        if ("account".equals(screen)) return join(message, personalization.notice, subscriptions.notice);
        if ("plans".equals(screen)) return join(message, catalog.notice, subscriptions.notice);
        return message;
    }

    private static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts)
            if (part != null && !part.isEmpty()) text.append(text.length() == 0 ? "" : "\n").append(part);
        return text.toString();
    }

    // Building blocks.

    private TextView line(String text) {
        TextView view = AuraUi.text(this, text, BrandTheme.TYPE_BODY, AuraUi.INK);
        view.setPadding(0, AuraUi.dp(this, BrandTheme.SPACE_SM), 0, 0);
        content.addView(view);
        return view;
    }

    private View button(String label, boolean filled, Runnable action) {
        View button = AuraUi.button(this, label, filled);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = AuraUi.dp(this, BrandTheme.SPACE_SM);
        content.addView(button, params);
        return button;
    }

    /** A row with a line icon and a label that opens a destination. */
    private void destination(String icon, String destination) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int space = AuraUi.dp(this, BrandTheme.SPACE_MD);
        row.setPadding(space, space, space, space);
        row.setBackground(new AuraGlassDrawable(this, row, BrandTheme.RADIUS_LG, false));
        row.addView(new AuraIcons(this, icon, AuraUi.PRIMARY));
        // The library has no title of its own in AuraNavigation, so its row names it.
        TextView label = AuraUi.text(this, "  " + ("library".equals(destination) ? "Presets and workflows"
                : AuraNavigation.title(destination)), 16, AuraUi.INK);
        row.addView(label);
        row.setTag(destination);
        row.setClickable(true);
        // The description trims the two leading spaces that separate the label from the icon.
        row.setContentDescription(label.getText().toString().trim());
        row.setOnClickListener(view -> show(destination));
        AuraUi.feedback(row);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = AuraUi.dp(this, BrandTheme.SPACE_SM);
        content.addView(row, params);
    }

    private EditText field(String hint, String tag, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTag(tag);
        // Secret fields mask their input with the password variation.
        field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        content.addView(field);
        return field;
    }

    private void copy(String label, String text) {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(label, text));
        // Only the live notice changes; message is untouched, so the next render clears the
        // confirmation.
        notice.setText("Copied.");
    }

    /** Runs a blocking call on the worker and shows its answer, or its error, on this screen. */
    private void background(Callable<String> call, Consumer<String> done) {
        // The screen that started the call, so a late answer does not overwrite another screen's
        // message.
        String origin = screen;
        work.execute(() -> {
            String answer;
            try {
                answer = call.call();
            } catch (Exception failure) {
                // Any exception, checked or unchecked, becomes its message, and a null message
                // falls back to a generic prompt.
                answer = failure.getMessage() == null ? "That did not work. Try again." : failure.getMessage();
            }
            String result = answer;
            main.post(() -> {
                // The activity may be gone when the worker finishes; then nothing runs.
                if (isDestroyed()) return;
                // done runs even after the user moved on; the message and render happen only on
                // the origin screen.
                if (done != null) done.accept(result);
                if (origin.equals(screen)) {
                    message = result;
                    render();
                }
            });
        });
    }

    /**
     * Both outcomes are shown the same way: result becomes the screen's message and the screen
     * rebuilds.
     */
    private void report(boolean success, String result) {
        message = result;
        render();
    }

    // Setup and readiness.

    private boolean microphone() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** The platform recognizer, or a cloud provider with a key that supports the language. */
    private boolean voiceProvider() {
        // On-device recognition needs API 31 (S), as SpeechSession checks before using it.
        if (store.flag("offline", false)) return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(this);
        // Reached only with offline off, so the chosen provider matters only then.
        String provider = store.speechProvider();
        if ("system".equals(provider)) return SpeechRecognizer.isRecognitionAvailable(this);
        return !store.providerKey(provider).isEmpty()
                && SpeechPolicy.supportsProviderLanguage(provider, store.language());
    }

    private boolean setupComplete() {
        // AuraNavigation.bubbleReady combines the microphone, provider and accessibility-service
        // checks into one answer.
        return AuraNavigation.bubbleReady(microphone(), voiceProvider(), AuraAccessService.isConnected());
    }

    private void setup() {
        boolean microphone = microphone();
        boolean bubble = AuraAccessService.isConnected();
        boolean provider = voiceProvider();
        line((microphone ? "✓ " : "✗ ") + "Microphone allowed");
        line((bubble ? "✓ " : "✗ ") + "Framilton Flow bubble on");
        line((provider ? "✓ " : "✗ ") + "Speech provider usable (" + store.speechProvider() + ")");
        // setupAction names the next missing step, and the switch below matches those exact
        // labels; any label not listed opens practice.
        String action = AuraNavigation.setupAction(microphone, bubble, provider);
        button(action, true, () -> {
            switch (action) {
                case "Allow microphone" -> {
                    // Whether the app asked before and the rationale flag together decide it; when
                    // they say so, the app's system settings page opens instead of a permission
                    // prompt.
                    if (AuraNavigation.needsMicrophoneSettings(store.flag("microphone_asked", false),
                            shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    } else {
                        // Marked before the request so a later tap can tell a first request from a
                        // repeat.
                        store.setFlag("microphone_asked", true);
                        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
                    }
                }
                case "Enable Framilton Flow bubble" ->
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                case "Choose speech provider" -> show("settings");
                default -> show("practice");
            }
        }).setTag("setup_action");
    }

    private void home() {
        for (String destination : new String[] {"dictionary", "snippets", "styles"})
            destination(destination.equals("styles") ? "style" : destination, destination);
        // The composer row appears only when microphone and provider are both ready.
        if (AuraNavigation.composerReady(microphone(), voiceProvider())) destination("mic", "composer");
        destination("bubble", "practice");
        destination("history", "history");
        destination("settings", "settings");
        destination("check_circle", "setup");
        // Signed-in users get an account row; others get a login row here and an account row just
        // below.
        destination("account", account.signedIn() ? "account" : "login");
        if (!account.signedIn()) destination("account", "account");
        destination("shield", "plans");
        destination("library", "library");
    }

    private void practice() {
        line("Tap a field, then tap the Framilton Flow bubble to dictate into it.");
        EditText message = field("Message", null, false);
        message.setId(R.id.practice_message);
        EditText email = field("Email", null, false);
        email.setId(R.id.practice_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    // Voice composer: dictation inside the app, processed as the bubble's local path does.

    private void composer() {
        // Checked again here because this screen can also be reached by restoring a saved
        // destination.
        if (!AuraNavigation.composerReady(microphone(), voiceProvider())) {
            line("Allow the microphone and choose a usable speech provider first.");
            destination("check_circle", "setup");
            return;
        }
        AuraVoiceOrb orb = new AuraVoiceOrb(this);
        content.addView(orb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AuraUi.dp(this, 160)));
        button(listening ? "Finish dictation" : "Start dictation", true, () -> {
            // The session is created on the first tap and reused afterward; onDestroy releases it.
            if (composer == null) composer = new SpeechSession(this, new SpeechSession.Callback() {
                @Override public void onState(String text) { if (notice != null) notice.setText(text); }
                @Override public void onPartial(String text) { }
                @Override public void onResult(String text) {
                    listening = false;
                    // The app's own package name fills both package arguments of
                    // BubblePolicy.category, which picks the style; snippets go in as an empty map
                    // when they are switched off.
                    composed = TextProcessor.process(text, store.language(),
                            store.style(BubblePolicy.category(getPackageName(), getPackageName(), null)),
                            store.flag("cleanup", true), store.dictionary(),
                            store.flag("snippets_enabled", true) ? store.snippets() : Collections.emptyMap());
                    // A failed history write is ignored so the dictated text still appears.
                    try { store.saveTurn(text, composed); } catch (RuntimeException ignored) { }
                    // report re-renders, which shows composed and brings back the Start label.
                    report(true, "");
                }
                @Override public void onError(String error) {
                    listening = false;
                    report(false, error);
                }
            });
            // A tap while listening stops the session, and the text then arrives through onResult.
            if (listening) {
                composer.stop();
            } else {
                listening = true;
                composer.start();
                // Re-rendered so the button reads Finish dictation.
                render();
            }
        }).setTag("composer_action");
        TextView result = line(composed);
        result.setTag("composed");
        result.setTextIsSelectable(true);
        if (!composed.isEmpty()) button("Copy", false, () -> copy("Framilton Flow dictation", composed));
    }

    private void history() {
        JSONArray turns = store.history();
        if (turns.length() == 0) line("No dictation yet.");
        // History is stored oldest first, so walking backward puts the newest turn at the top.
        for (int index = turns.length() - 1; index >= 0; index--) {
            JSONObject turn = turns.optJSONObject(index);
            // Entries that are not JSON objects are skipped.
            if (turn != null) line(turn.optString("inserted") + "\n  (said: " + turn.optString("raw") + ")");
        }
    }

    // Settings.

    private void settings() {
        for (String[] flag : FLAGS) {
            Switch toggle = new Switch(this);
            toggle.setText(flag[1]);
            toggle.setTag(flag[0]);
            toggle.setChecked(store.flag(flag[0], Boolean.parseBoolean(flag[2])));
            // Each switch writes straight to the store and then calls
            // personalization.localChanged.
            toggle.setOnCheckedChangeListener((view, checked) -> {
                store.setFlag(flag[0], checked);
                personalization.localChanged();
            });
            content.addView(toggle);
        }
        line("Language");
        // Language goes through edit, so CloudPayload validates it with the rest of the synced
        // payload; the two provider choices below are not in the payload and write directly.
        choices("language", AuraStore.LANG_CODES, store.language(),
                code -> edit(payload -> payload.getJSONObject("settings").put("language", code)));
        line("Speech provider");
        choices("speech_provider", new String[] {"system", "openai", "xai"}, store.speechProvider(),
                store::setSpeechProvider);
        line("Writing provider");
        choices("writing_provider", new String[] {"openai", "xai"}, store.writingProvider(),
                store::setWritingProvider);
        for (String provider : new String[] {"openai", "xai"}) {
            EditText key = field(provider + " key", "key." + provider, true);
            key.setText(store.providerKey(provider));
            // Keys are not part of the payload, so saving one does not call
            // personalization.localChanged.
            button("Save " + provider + " key", false, () -> {
                store.setProviderKey(provider, key.getText().toString());
                notice.setText("Key saved.");
            });
        }
        line("Last dictation");
        JSONObject last = store.lastDictation();
        // An empty or missing processed text counts as nothing kept.
        String words = last.optString("processed", "");
        TextView recovered = line(words.isEmpty() ? "Nothing kept yet." : words
                + "\n  (said: " + last.optString("raw") + ")");
        recovered.setTag("last_dictation");
        recovered.setTextIsSelectable(true);
        if (!words.isEmpty()) {
            button("Copy last dictation", false, () -> copy("Last dictation", words));
            button("Copy original words", false, () -> copy("Last dictation", last.optString("raw")));
        }
    }

    private void choices(String name, String[] values, String selected, Consumer<String> choose) {
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (String value : values) {
            RadioButton option = new RadioButton(this);
            option.setText(value);
            option.setTag(name + ":" + value);
            option.setId(View.generateViewId());
            group.addView(option);
            // The stored choice is checked before its listener is set, so rendering does not call
            // choose.
            if (value.equals(selected)) option.setChecked(true);
            // Checking an option unchecks the old one, whose listener sees false and does nothing;
            // only the newly checked option calls choose.
            option.setOnCheckedChangeListener((view, checked) -> { if (checked) choose.accept(value); });
        }
        content.addView(group);
    }

    /**
     * Lets edit lambdas call JSONObject methods that declare JSONException.
     */
    private interface PayloadEdit { void apply(JSONObject payload) throws JSONException; }

    /** Edits the personalization through the store; what CloudPayload refuses is shown, not saved. */
    private boolean edit(PayloadEdit change) {
        try {
            // Works on a fresh payload built by cloudPayload, so a refused change leaves the store
            // untouched.
            JSONObject payload = store.cloudPayload();
            change.apply(payload);
            store.applyPayload(payload);
        } catch (JSONException | RuntimeException refused) {
            // The refusal's message is shown in the live notice without a re-render, so typed text
            // stays; callers re-render only on success.
            message = refused.getMessage();
            notice.setText(message);
            return false;
        }
        // Personalization hears of the change only after the store accepted it.
        personalization.localChanged();
        return true;
    }

    // Dictionary, snippets and styles.

    private void entries(String kind, String keyHint, String valueHint) {
        // The store returns a TreeMap, so rows appear sorted by key.
        Map<String, String> entries = "dictionary".equals(kind) ? store.dictionary() : store.snippets();
        if ("snippets".equals(kind)) line("Say \"insert <trigger>\" or \"snippet <trigger>\" to insert a snippet.");
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            line(entry.getKey() + " → " + entry.getValue());
            button("Remove " + entry.getKey(), false, () -> {
                // Removes the key from the payload's dictionary or snippets object and rebuilds
                // the list only when the store accepted it.
                if (edit(payload -> payload.getJSONObject(kind).remove(entry.getKey()))) render();
            }).setTag("remove:" + entry.getKey());
        }
        EditText key = field(keyHint, kind + "_key", false);
        EditText value = field(valueHint, kind + "_value", false);
        button("Add", true, () -> {
            // Both sides are trimmed; a key already present takes the new value, since put
            // replaces it.
            String spoken = key.getText().toString().trim();
            if (edit(payload -> payload.getJSONObject(kind).put(spoken, value.getText().toString().trim())))
                render();
        }).setTag(kind + "_add");
    }

    private void styles() {
        line("Each kind of app gets its own writing style.");
        for (String category : new String[] {"personal", "work", "email", "other"}) {
            // Capitalizes the first letter for the heading, so email becomes Email.
            line(category.substring(0, 1).toUpperCase() + category.substring(1));
            // The selected option comes from the payload's settings, so it matches what
            // cloudPayload would sync.
            choices("style." + category, TextProcessor.STYLES, store.cloudPayload().optJSONObject("settings")
                    .optString("style." + category), style ->
                    edit(payload -> payload.getJSONObject("settings").put("style." + category, style)));
        }
    }

    // Sign-in, account and sync.

    private void login() {
        CheckBox consent = new CheckBox(this);
        consent.setText("I confirm the beta age requirement and accept the Terms and Privacy Policy ("
                + PrivacyConsent.REVISION + ").");
        consent.setTag("consent");
        // The checkbox mirrors the stored consent flag and writes it on every change.
        consent.setChecked(store.flag(PrivacyConsent.ACCOUNT, false));
        consent.setOnCheckedChangeListener((CompoundButton view, boolean checked) ->
                store.setFlag(PrivacyConsent.ACCOUNT, checked));
        content.addView(consent);
        // On success show runs before message is set, so show's reset does not erase the result.
        button("Sign in with Google", true, () -> account.signIn((success, result) -> {
            if (success) show("account");
            message = result;
            render();
        })).setTag("google_sign_in");
        line("Legacy cloud sync");
        EditText email = field("Email", "cloud_email", false);
        EditText password = field("Password", "cloud_password", true);
        button("Sign in to cloud sync", false, () -> {
            String address = email.getText().toString();
            String secret = password.getText().toString();
            // The field values are read on the main thread before the worker runs, since views may
            // not be touched off it.
            background(() -> cloud.signIn(address, secret), null);
        }).setTag("cloud_sign_in");
    }

    private void account() {
        if (account.signedIn()) {
            line(account.displayName() + "\n" + account.email()).setTag("profile");
            line(subscriptions.membership());
            // Sign-out and deletion answer through report, which rebuilds this screen with the
            // result.
            button("Sign out", false, () -> account.signOut(this::report)).setTag("sign_out");
            button("Delete account", false, () -> account.deleteAccount(this::report)).setTag("delete_account");
            firebaseSync();
        } else {
            line("Not signed in with Google.");
            destination("account", "login");
        }
        legacySync();
    }

    private void firebaseSync() {
        line("Firebase personalization sync");
        try {
            // Three states: a review is needed, sync is on, or sync is off; needsReview is checked
            // first.
            if (personalization.needsReview()) {
                if (reviewed == null) {
                    // The first tap snapshots the payload as it is now; the next render shows that
                    // snapshot and pairs with it.
                    button("Review and pair this device", true, () -> {
                        reviewed = store.cloudPayload();
                        render();
                    }).setTag("review");
                } else {
                    // Indented JSON; toString can throw here, which lands in the catch below.
                    line(reviewed.toString(2)).setTag("reviewed_payload");
                    button("Pair and enable sync", true, () -> {
                        try {
                            // Pairs with the shown snapshot; a refusal becomes the message, and
                            // reviewed is cleared either way.
                            personalization.pairAndEnable(account.uid(), reviewed);
                        } catch (RuntimeException refused) {
                            message = refused.getMessage();
                        }
                        reviewed = null;
                        render();
                    }).setTag("pair");
                }
            } else if (personalization.enabled()) {
                button("Pause Firebase sync", false, () -> {
                    try {
                        // Only a refusal re-renders here.
                        personalization.enable(false);
                    } catch (RuntimeException refused) {
                        message = refused.getMessage();
                        render();
                    }
                }).setTag("pause_firebase");
                // Conflict choices appear only while the stored state marks a conflict; 1 and 2
                // pick the device or the remote copy, as the labels say.
                if (personalization.state().optBoolean("conflict", false)) {
                    button("Keep device copy", false, () -> personalization.sync(1)).setTag("keep_device");
                    button("Take Firebase copy", false, () -> personalization.sync(2)).setTag("take_firebase");
                }
            } else {
                button("Review and pair this device", true, () -> {
                    // Clears the stored owner before a fresh review, so no earlier binding remains
                    // while the new one is pending.
                    store.invalidateFirebaseProfileOwner();
                    reviewed = store.cloudPayload();
                    render();
                }).setTag("review");
            }
        } catch (JSONException unreadable) {
            line("The device profile could not be shown.");
        }
    }

    private void legacySync() {
        line("Legacy cloud sync");
        line(cloud.status()).setTag("cloud_status");
        // Without a legacy session only the status line shows.
        if (!cloud.signedIn()) return;
        line("Signed in as " + cloud.email());
        button(cloud.enabled() ? "Pause cloud sync" : "Enable cloud sync", false, () ->
                background(() -> {
                    cloud.enable(!cloud.enabled());
                    return cloud.status();
                }, null)).setTag("cloud_enable");
        // sync(0) is a plain sync; 1 and 2 below settle a conflict toward the local or the cloud
        // copy.
        button("Sync now", true, () -> background(() -> cloud.sync(0), null)).setTag("cloud_sync");
        if (cloud.conflict()) {
            button("Keep local copy", false, () -> background(() -> cloud.sync(1), null)).setTag("cloud_keep");
            button("Take cloud copy", false, () -> background(() -> cloud.sync(2), null)).setTag("cloud_take");
        }
        button("Sign out of cloud sync", false, () -> background(cloud::signOut, null)).setTag("cloud_sign_out");
    }

    // Plans and saved items.

    private void loadPlans() {
        background(() -> {
            PlanCatalog live = plans.fetchPlans();
            // The post queues ahead of background's own post, so the catalog is replaced before
            // that render; a failed fetch leaves the old catalog and shows the error.
            main.post(() -> catalog = live);
            return "";
        }, null);
    }

    private void plans() {
        line(subscriptions.membership());
        for (PlanCatalog.Plan plan : catalog.plans) {
            if (!plan.active) continue;
            // monthlyPaise is divided by 100 and shown with two decimals after the currency, so
            // 14900 shows as 149.00; zero shows Free and gets no buy button.
            String price = plan.monthlyPaise == 0 ? "Free" : String.format(Locale.ROOT,
                    "%s %.2f / month", plan.currency, plan.monthlyPaise / 100.0);
            line(plan.name + " · " + price + "\n" + plan.description + "\n• "
                    + String.join("\n• ", plan.features)).setTag("plan:" + plan.id);
            if (plan.monthlyPaise == 0) continue;
            // Product ids are flow_ plus the plan id, and price, buy and canBuy all use that same
            // id.
            String product = "flow_" + plan.id;
            line(subscriptions.price(product));
            View buy = button("Buy " + plan.name, true, () -> subscriptions.buy(product));
            // The button stays visible but disabled when billing says the product cannot be
            // bought.
            buy.setEnabled(subscriptions.canBuy(product));
            buy.setTag("buy:" + plan.id);
        }
        button("Refresh", false, () -> {
            subscriptions.refresh();
            // Refresh reloads both the billing state and the plan catalog.
            loadPlans();
        });
        button("Restore purchases", false, subscriptions::restore);
    }

    private void library() {
        if (!account.signedIn()) {
            line("Sign in with Google to keep presets and workflows.");
            destination("account", "login");
            return;
        }
        line(subscriptions.membership());
        for (boolean workflow : new boolean[] {false, true}) {
            line(workflow ? "Workflows" : "Presets");
            JSONArray items = saved.items(workflow);
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                // The id is used for removal, while labels and tags use the name.
                String id = item.optString("id");
                line(item.optString("name")).setTag("item:" + item.optString("name"));
                button("Apply " + item.optString("name"), false, () -> {
                    if (edit(payload -> {
                        // PresetPolicy.apply combines the current payload with the saved one; only
                        // settings, dictionary and snippets are copied back, and edit then
                        // validates and stores them.
                        JSONObject applied = PresetPolicy.apply(payload, item.getJSONObject("payload"), workflow);
                        for (String part : new String[] {"settings", "dictionary", "snippets"})
                            payload.put(part, applied.get(part));
                    })) notice.setText("Applied.");
                }).setTag("apply:" + item.optString("name"));
                button("Remove " + item.optString("name"), false, () -> {
                    // Items are not part of the payload, so removal goes straight to saved storage
                    // rather than through edit.
                    saved.remove(id, workflow);
                    render();
                }).setTag("remove:" + item.optString("name"));
            }
        }
        EditText name = field("Name", "item_name", false);
        for (boolean workflow : new boolean[] {false, true}) {
            // The preset button is filled and the workflow button outlined.
            button(workflow ? "Save as workflow" : "Save as preset", !workflow, () -> {
                // The name is read at tap time, before the asynchronous verification starts.
                String value = name.getText().toString();
                // Saving goes ahead only with a creation result; a null one shows the error and
                // nothing is saved.
                subscriptions.verifyCreation(account.uid(), (creation, error) -> {
                    if (creation == null) {
                        report(false, error);
                        return;
                    }
                    try {
                        saved.save(value, workflow, creation);
                        report(true, "Saved.");
                    } catch (RuntimeException refused) {
                        report(false, refused.getMessage());
                    }
                });
            }).setTag(workflow ? "save_workflow" : "save_preset");
        }
    }
}
