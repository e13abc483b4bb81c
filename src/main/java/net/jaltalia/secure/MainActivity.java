/*
 * Runs the whole messenger in one activity: a splash screen, then a code-built tabbed screen that
 * stays covered until the device's biometric or screen-lock check succeeds. After unlock, one
 * background executor creates the key holders, wallet, device id and API client, then either
 * validates a stored session token or waits for the phone to be authorized through a wallet-signed
 * challenge. With a session active, a 15-second poll fetches inbox and sent envelopes, decrypts
 * them into the local history store, and regroups that history per peer into caches that only the
 * UI thread reads. Sends, attachments, downloads, recovery backup and restore all follow the same
 * pattern: read input on the UI thread, do network and crypto work on the executor, then post
 * results back. Volatile flags coordinate the two threads, and lockApp tears the unlocked state
 * down again, so the next unlock rebuilds it from storage.
 */
package net.jaltalia.secure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Keys under which the session token and the device id are kept in secureStore; every read,
     * write and removal of those two values in this class uses these constants.
     */
    private static final String TOKEN_KEY = "vix_device_session_token_v1";
    private static final String DEVICE_ID_KEY = "vix_device_id_v1";
    /**
     * Request codes that onActivityResult uses to tell apart the credential prompt, the file
     * picker and the save dialog; they only need to be distinct from each other.
     */
    private static final int REQ_DEVICE_CREDENTIAL = 7001;
    private static final int REQ_PICK_FILE = 7002;
    private static final int REQ_SAVE_FILE = 7003;

    /**
     * Single worker thread for network, crypto and storage work, so tasks run one at a time in
     * submission order. lockApp relies on this: its teardown runs only after any initialization or
     * poll queued before it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set once the splash is left. It guards against a double build when both the button and the
     * root receive taps, and it keeps onResume and onStop from acting while the splash is showing.
     */
    private volatile boolean splashPassed = false;
    /**
     * Per-peer caches keyed by peer wallet, rebuilt by loadInbox and replaced on the UI thread;
     * LinkedHashMap keeps peers in the order loadInbox first met them in history.
     */
    private final Map<String, String> threadCache = new LinkedHashMap<>();
    private final Map<String, String> displayCache = new LinkedHashMap<>();
    private final Map<String, JSONObject> latestFileByPeer = new LinkedHashMap<>();
    /**
     * Two separate main-thread handlers, so that clearing the poll timer with
     * removeCallbacksAndMessages(null) never cancels the pending clipboard wipe, and the reverse.
     */
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    private final Handler clipboardHandler = new Handler(Looper.getMainLooper());
    /**
     * True only after the server confirmed the token; it gates polling, recovery-vault uploads,
     * refreshInbox and pickFile.
     */
    private volatile boolean sessionActive = false;
    private volatile boolean appUnlocked = false;
    private volatile boolean initialized = false;
    /**
     * True while a biometric or device-credential prompt is pending; it stops a second prompt from
     * opening and stops onStop from locking while the prompt covers the activity.
     */
    private volatile boolean unlockInProgress = false;
    /**
     * Time of the last successful recovery-vault upload, used to throttle uploads to one per five
     * minutes.
     */
    private volatile long lastRecoverySyncMs = 0L;
    /**
     * True while the document picker or save dialog is open, so that onStop does not lock the app
     * behind it.
     */
    private volatile boolean externalPickerInProgress = false;

    /**
     * Key and service holders: created on the io thread by initializeSecureState, replaced by
     * restoreRecovery, and set back to null by lockApp.
     */
    private SecureStore secureStore;
    private ContactBook contactBook;
    private HistoryStore historyStore;
    private RecoveryVault recoveryVault;
    private VixWallet wallet;
    private CryptoBox cryptoBox;
    private ApiClient api;
    private String deviceId;
    private String activePeer;

    private TextView walletView;
    private TextView planView;
    private TextView txWalletView;
    private TextView recoveryView;
    private TextView statusView;
    private TextView inboxView;
    private EditText recipientInput;
    private EditText contactNameInput;
    private EditText recoveryInput;
    private EditText messageInput;
    private Button saveNameButton;
    private Button sendButton;
    private Button attachFileButton;
    private Button downloadFileButton;
    private Button recoveryBackupButton;
    private Button recoveryCopyButton;
    private Button recoveryRestoreButton;
    private EditText chatSearchInput;
    private LinearLayout conversationList;
    private FrameLayout contentHost;
    private ScrollView chatsPage;
    private ScrollView contactsPage;
    private ScrollView walletPage;
    private ScrollView filesPage;
    private ScrollView settingsPage;
    private LinearLayout contactsList;
    private TextView filesPeerView;
    private TextView screenTitle;
    private Button navChats;
    private Button navContacts;
    private Button navWallet;
    private Button navFiles;
    private Button navSettings;

    private Button authorizeButton;
    private Button refreshButton;
    private Button logoutButton;
    /**
     * Descriptor of the newest attachment in the selected conversation, set by selectConversation;
     * the download button shows only when it is non-null, and the save flow reads it.
     */
    private JSONObject pendingDownloadDescriptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is set before any content is shown, so the system keeps this window out of
        // screenshots and non-secure displays from the splash onward.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        showSplash();
    }

    private void requestAppUnlock() {
        // Re-entry guard, because both enterAppFromSplash and onResume call this method.
        if (appUnlocked || unlockInProgress || isFinishing()) return;
        unlockInProgress = true;
        runOnUiThread(() -> statusView.setText("Authenticate to open JaltaLia Messenger."));
        // The biometric gate is tried only on API 28 and above. Its second callback leads to the
        // device-credential prompt. The third clears unlockInProgress, so a later onResume can ask
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                BiometricGate.authenticate(
                        this,
                        this::onAppUnlocked,
                        this::showDeviceCredential,
                        reason -> {
                            unlockInProgress = false;
                            runOnUiThread(() -> statusView.setText("JaltaLia remains locked. " + reason));
                        }
                );
                // Returning here prevents the device-credential prompt from opening on top of the
                // biometric one.
                return;
            } catch (Exception ignored) {
                // Continue to device-credential fallback below.
            }
        }
        // Reached below API 28, or when BiometricGate throws.
        showDeviceCredential();
    }

    private void showDeviceCredential() {
        // The body touches views and starts an activity, and it can be reached from a gate
        // callback, so it is posted to the UI thread.
        runOnUiThread(() -> {
            final KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // Without a secure lock screen there is nothing to check against, so the app stays
            // locked; the flag is cleared so the user can retry after setting one up.
            if (keyguard == null || !keyguard.isDeviceSecure()) {
                unlockInProgress = false;
                statusView.setText("JaltaLia is locked. Set a phone PIN, password, pattern, fingerprint or face unlock first.");
                return;
            }
            final Intent intent = keyguard.createConfirmDeviceCredentialIntent(
                    "Unlock JaltaLia Secure",
                    "Authenticate to open your VIX wallet and messages."
            );
            // createConfirmDeviceCredentialIntent can return null, for example when no secure lock
            // is set; the flag is cleared so a later resume can try again.
            if (intent == null) {
                unlockInProgress = false;
                statusView.setText("Secure device authentication is unavailable.");
                return;
            }
            // The outcome arrives in onActivityResult under REQ_DEVICE_CREDENTIAL.
            startActivityForResult(intent, REQ_DEVICE_CREDENTIAL);
        });
    }

    private void onAppUnlocked() {
        // The flags are set before initializeSecureState, which refuses to run unless appUnlocked
        // is true.
        unlockInProgress = false;
        appUnlocked = true;
        runOnUiThread(() -> statusView.setText("Unlock successful. Opening secure wallet..."));
        initializeSecureState();
    }

    private void initializeSecureState() {
        // initialized is set on the calling thread before the task is queued, so a second unlock
        // cannot queue a second initialization; the catch below resets it so a later unlock can
        // retry.
        if (initialized || !appUnlocked) return;
        initialized = true;
        io.execute(() -> {
            try {
                // The order matters: secureStore must exist before the device id and token are
                // read from it, and deviceId must be set before showWallet, which reads its
                // length.
                secureStore = new SecureStore(this);
                contactBook = new ContactBook(this);
                historyStore = new HistoryStore(this);
                recoveryVault = new RecoveryVault(this);
                wallet = VixWallet.loadOrCreate(this);
                cryptoBox = new CryptoBox(this);
                cryptoBox.ensureKeys();
                deviceId = loadOrCreateDeviceId();
                // The raw token bytes are zeroed after the conversion; the String copy lives on
                // inside api.
                byte[] tokenBytes = secureStore.get(TOKEN_KEY);
                String token = tokenBytes == null ? null : new String(tokenBytes, StandardCharsets.UTF_8);
                if (tokenBytes != null) Arrays.fill(tokenBytes, (byte) 0);
                api = new ApiClient(token);
                showWallet();
                setRecoveryVisible(true);
                // With no token the phone shows the authorize button; otherwise validateSession
                // runs synchronously on this io thread, making its network calls before the task
                // ends.
                if (token == null || token.isEmpty()) {
                    showUnauthorized();
                } else {
                    validateSession();
                }
            } catch (Exception e) {
                initialized = false;
                showError(e);
            }
        });
    }

    /**
     * Builds the splash in code. The mark, wordmark and taglines sit at the top, and a weighted
     * Space pushes the enter button and footer to the bottom; both the button and the whole root
     * lead to enterAppFromSplash.
     */
    private void showSplash() {
        final FrameLayout root = new FrameLayout(this);
        root.addView(new JaltaLiaBackdropView(this, true), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        final LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(30), dp(72), dp(30), dp(40));
        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        final JaltaLiaMarkView mark = new JaltaLiaMarkView(this);
        column.addView(mark, new LinearLayout.LayoutParams(dp(176), dp(176)));

        final TextView name = text("JALTALIA", 38, true);
        name.setLetterSpacing(0.18f);
        name.setGravity(Gravity.CENTER);
        column.addView(name, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView claim = text("PRIVATE.  SECURE.  CONNECTED.", 13, false);
        claim.setTextColor(Color.rgb(92, 211, 255));
        claim.setLetterSpacing(0.12f);
        claim.setGravity(Gravity.CENTER);
        column.addView(claim, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView tagline = text("MORE THAN MESSAGES\nA SAFER WORLD", 13, false);
        tagline.setTextColor(Color.rgb(105, 145, 175));
        tagline.setLetterSpacing(0.11f);
        tagline.setGravity(Gravity.CENTER);
        tagline.setPadding(0, dp(44), 0, 0);
        column.addView(tagline, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Zero height with weight 1: this spacer takes all leftover vertical space in the column.
        column.addView(new Space(this), new LinearLayout.LayoutParams(1, 0, 1));

        final Button enter = button("◉   TAP TO ENTER   ›");
        enter.setTextSize(16f);
        enter.setOnClickListener(v -> enterAppFromSplash());
        final LinearLayout.LayoutParams enterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        enterParams.setMargins(dp(28), 0, dp(28), dp(12));
        column.addView(enter, enterParams);

        final TextView footer = text("PRIVACY FUELS A BRIGHTER TOMORROW", 10, false);
        footer.setTextColor(Color.rgb(80, 125, 155));
        footer.setLetterSpacing(0.16f);
        footer.setGravity(Gravity.CENTER);
        column.addView(footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The whole screen is tappable, not only the button; splashPassed makes a second tap
        // harmless.
        root.setOnClickListener(v -> enterAppFromSplash());
        setContentView(root);
    }

    private void enterAppFromSplash() {
        if (splashPassed) return;
        splashPassed = true;
        // buildUi must run before the status and wallet views are touched, because it creates them
        // and replaces the splash as content.
        buildUi();
        statusView.setText("JaltaLia is locked. Authenticate to continue.");
        walletView.setText("VIX wallet protected");
        setButtons(false, false, false);
        setRecoveryVisible(false);
        // The unlock prompt is posted 180 ms later on the main looper rather than called directly
        // from the click.
        new Handler(Looper.getMainLooper()).postDelayed(this::requestAppUnlock, 180L);
    }

    /**
     * Builds the main screen and assigns the view fields that the rest of the class uses.
     * setButtons dereferences authorizeButton, refreshButton and logoutButton without null checks,
     * so this must run before any call to it.
     */
    private void buildUi() {
        final FrameLayout root = new FrameLayout(this);
        root.addView(new JaltaLiaBackdropView(this, false), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        final LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(14), dp(18), dp(14), dp(10));
        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        final LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final Button menu = navChromeButton("☰");
        menu.setOnClickListener(v -> openMainMenu());
        header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(new JaltaLiaMarkView(this), new LinearLayout.LayoutParams(dp(48), dp(48)));

        final LinearLayout titleStack = new LinearLayout(this);
        titleStack.setOrientation(LinearLayout.VERTICAL);
        titleStack.setPadding(dp(8), 0, 0, 0);
        final TextView wordmark = text("JALTALIA", 22, true);
        wordmark.setLetterSpacing(0.14f);
        titleStack.addView(wordmark);
        final TextView claim = text("PRIVATE. SECURE. CONNECTED.", 8, false);
        claim.setTextColor(Color.rgb(80, 205, 245));
        claim.setLetterSpacing(0.12f);
        titleStack.addView(claim);
        header.addView(titleStack, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final TextView encrypted = text("◈\nENCRYPTED", 9, true);
        encrypted.setGravity(Gravity.CENTER);
        encrypted.setTextColor(Color.rgb(75, 210, 255));
        header.addView(encrypted, new LinearLayout.LayoutParams(dp(70), dp(48)));
        column.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        screenTitle = text("CHATS", 22, true);
        screenTitle.setLetterSpacing(0.18f);
        screenTitle.setPadding(dp(6), dp(6), 0, dp(2));
        column.addView(screenTitle);

        statusView = text("Initializing secure device...", 12, false);
        statusView.setTextColor(Color.rgb(125, 165, 195));
        statusView.setPadding(dp(6), 0, 0, dp(8));
        column.addView(statusView);

        contentHost = new FrameLayout(this);
        column.addView(contentHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The five pages are created before their builders run, because each builder adds its body
        // into its ScrollView. All five are then stacked in contentHost, and showTab toggles which
        // one is visible.
        chatsPage = new ScrollView(this);
        contactsPage = new ScrollView(this);
        walletPage = new ScrollView(this);
        filesPage = new ScrollView(this);
        settingsPage = new ScrollView(this);
        buildChatsPage();
        buildContactsPage();
        buildWalletPage();
        buildFilesPage();
        buildSettingsPage();
        contentHost.addView(chatsPage);
        contentHost.addView(contactsPage);
        contentHost.addView(walletPage);
        contentHost.addView(filesPage);
        contentHost.addView(settingsPage);

        final LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER);
        navChats = bottomNav("▣\nChats");
        navContacts = bottomNav("♙\nContacts");
        navWallet = bottomNav("▤\nWallet");
        navFiles = bottomNav("▧\nFiles");
        navSettings = bottomNav("⚙\nSettings");
        // Each nav button switches the visible page, the title and the highlighted button; showTab
        // also refreshes the contacts and files pages when they are opened.
        navChats.setOnClickListener(v -> showTab(chatsPage, "CHATS", navChats));
        navContacts.setOnClickListener(v -> showTab(contactsPage, "CONTACTS", navContacts));
        navWallet.setOnClickListener(v -> showTab(walletPage, "WALLET", navWallet));
        navFiles.setOnClickListener(v -> showTab(filesPage, "FILES", navFiles));
        navSettings.setOnClickListener(v -> showTab(settingsPage, "SETTINGS", navSettings));
        nav.addView(navChats, new LinearLayout.LayoutParams(0, dp(62), 1));
        nav.addView(navContacts, new LinearLayout.LayoutParams(0, dp(62), 1));
        nav.addView(navWallet, new LinearLayout.LayoutParams(0, dp(62), 1));
        nav.addView(navFiles, new LinearLayout.LayoutParams(0, dp(62), 1));
        nav.addView(navSettings, new LinearLayout.LayoutParams(0, dp(62), 1));
        column.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        setContentView(root);
        // Starts on chats with every session-bound control hidden, until unlock and authorization
        // reveal them.
        showTab(chatsPage, "CHATS", navChats);
        setButtons(false, false, false);
        setRecoveryVisible(false);
    }

    /**
     * A ScrollView holds a single child, so each page gets one vertical body that all its rows are
     * added to.
     */
    private LinearLayout pageBody(ScrollView page) {
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(4), dp(6), dp(4), dp(18));
        page.addView(body, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return body;
    }

    /**
     * Chat page: search box, conversation rows rebuilt by loadInbox, the thread view, then the
     * compose controls whose visibility setButtons manages.
     */
    private void buildChatsPage() {
        final LinearLayout body = pageBody(chatsPage);
        final TextView eyebrow = text("REAL PEOPLE. PRIVATE CONVERSATIONS.", 10, false);
        eyebrow.setTextColor(Color.rgb(75, 190, 235));
        eyebrow.setLetterSpacing(0.12f);
        body.addView(eyebrow);
        chatSearchInput = input("Search conversations, contacts...", false);
        body.addView(chatSearchInput);
        conversationList = new LinearLayout(this);
        conversationList.setOrientation(LinearLayout.VERTICAL);
        conversationList.setPadding(0, dp(8), 0, dp(8));
        body.addView(conversationList);
        inboxView = text("No conversation selected yet.", 14, false);
        inboxView.setTextColor(Color.rgb(215, 225, 235));
        inboxView.setLineSpacing(0f, 1.25f);
        inboxView.setPadding(dp(14), dp(14), dp(14), dp(14));
        stylePanel(inboxView);
        body.addView(inboxView);
        body.addView(sectionLabel("NEW SECURE MESSAGE"));
        recipientInput = input("VIX address or JaltaLia alias", false);
        body.addView(recipientInput);
        contactNameInput = input("Private name for this wallet", false);
        body.addView(contactNameInput);
        saveNameButton = button("SAVE WALLET NAME");
        saveNameButton.setOnClickListener(v -> saveWalletName());
        body.addView(saveNameButton);
        messageInput = input("Encrypted message", true);
        messageInput.setMinLines(3);
        body.addView(messageInput);
        sendButton = button("SEND ENCRYPTED MESSAGE");
        sendButton.setOnClickListener(v -> sendNative());
        body.addView(sendButton);
        final Button attach = button("＋  ATTACH ENCRYPTED FILE");
        attach.setOnClickListener(v -> pickFile());
        body.addView(attach);
        chatSearchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each keystroke re-filters the existing rows by their lowercase tag; no network call
            // is made.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { filterConversationRows(s == null ? "" : s.toString()); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void buildContactsPage() {
        final LinearLayout body = pageBody(contactsPage);
        final TextView title = text("SAVED IDENTITIES", 12, true);
        title.setTextColor(Color.rgb(80, 210, 255));
        title.setLetterSpacing(0.12f);
        body.addView(title);
        final TextView hint = text("Private names stay on this device. Tap a contact to open its secure conversation.", 13, false);
        hint.setTextColor(Color.rgb(155, 175, 195));
        hint.setPadding(0, dp(6), 0, dp(10));
        body.addView(hint);
        contactsList = new LinearLayout(this);
        contactsList.setOrientation(LinearLayout.VERTICAL);
        body.addView(contactsList);
        final Button add = button("＋  ADD / NAME A WALLET");
        // Adding a contact is done on the chats page, so this only switches tab and focuses the
        // recipient field.
        add.setOnClickListener(v -> { showTab(chatsPage, "CHATS", navChats); recipientInput.requestFocus(); });
        body.addView(add);
    }

    private void buildWalletPage() {
        final LinearLayout body = pageBody(walletPage);
        walletView = text("Preparing VIX wallet...", 14, true);
        // Selectable so that the address and device id can be copied by hand as well as with the
        // button.
        walletView.setTextIsSelectable(true);
        walletView.setPadding(dp(14), dp(14), dp(14), dp(14));
        stylePanel(walletView);
        body.addView(walletView);
        final Button copy = button("COPY VIX ADDRESS");
        copy.setOnClickListener(v -> copyWalletAddress());
        body.addView(copy);
        txWalletView = text("VIX transaction wallet protected", 13, false);
        txWalletView.setTextColor(Color.rgb(95, 210, 240));
        txWalletView.setPadding(dp(8), dp(8), dp(8), dp(8));
        body.addView(txWalletView);
        body.addView(sectionLabel("RECOVERY + SECURITY"));
        recoveryView = text("Create a 24-word recovery phrase to protect this VIX wallet, names and chat history.", 13, false);
        recoveryView.setTextColor(Color.rgb(165, 180, 200));
        recoveryView.setTextIsSelectable(true);
        recoveryView.setPadding(dp(12), dp(12), dp(12), dp(12));
        stylePanel(recoveryView);
        body.addView(recoveryView);
        recoveryBackupButton = button("CREATE / SHOW 24-WORD RECOVERY");
        recoveryBackupButton.setOnClickListener(v -> backupRecovery());
        body.addView(recoveryBackupButton);
        recoveryCopyButton = button("COPY 24 WORDS");
        recoveryCopyButton.setOnClickListener(v -> copyRecoveryPhrase());
        // Hidden until backupRecovery or restoreRecovery has put a phrase on screen.
        recoveryCopyButton.setVisibility(View.GONE);
        body.addView(recoveryCopyButton);
        recoveryInput = input("Enter 24 recovery words to restore", true);
        recoveryInput.setMinLines(4);
        body.addView(recoveryInput);
        recoveryRestoreButton = button("RESTORE VIX WALLET + HISTORY");
        recoveryRestoreButton.setOnClickListener(v -> restoreRecovery());
        body.addView(recoveryRestoreButton);
    }

    private void buildFilesPage() {
        final LinearLayout body = pageBody(filesPage);
        filesPeerView = text("Select a chat first. Files are encrypted before upload and decrypted only on the destination device.", 13, false);
        filesPeerView.setTextColor(Color.rgb(165, 185, 205));
        filesPeerView.setPadding(dp(14), dp(14), dp(14), dp(14));
        stylePanel(filesPeerView);
        body.addView(filesPeerView);
        attachFileButton = button("＋  SEND ENCRYPTED FILE");
        attachFileButton.setOnClickListener(v -> pickFile());
        body.addView(attachFileButton);
        downloadFileButton = button("⇩  DOWNLOAD LATEST FILE");
        downloadFileButton.setOnClickListener(v -> downloadLatestFile());
        // Hidden until selectConversation finds a file descriptor for the selected peer.
        downloadFileButton.setVisibility(View.GONE);
        body.addView(downloadFileButton);
        final TextView note = text("JaltaLia stores ciphertext only. File keys travel inside the end-to-end encrypted message envelope.", 12, false);
        note.setTextColor(Color.rgb(120, 150, 175));
        note.setPadding(dp(4), dp(18), dp(4), 0);
        body.addView(note);
    }

    private void buildSettingsPage() {
        final LinearLayout body = pageBody(settingsPage);
        planView = text("Messenger plan protected", 13, false);
        planView.setTextColor(Color.rgb(170, 190, 210));
        planView.setPadding(dp(14), dp(14), dp(14), dp(14));
        stylePanel(planView);
        body.addView(planView);
        body.addView(sectionLabel("DEVICE + SESSION"));
        authorizeButton = button("AUTHORIZE THIS PHONE");
        authorizeButton.setOnClickListener(v -> authorizePhone());
        body.addView(authorizeButton);
        refreshButton = button("REFRESH SECURE INBOX");
        refreshButton.setOnClickListener(v -> refreshInbox());
        body.addView(refreshButton);
        logoutButton = button("REMOVE SESSION FROM THIS PHONE");
        logoutButton.setOnClickListener(v -> logoutLocal());
        body.addView(logoutButton);
        final Button lock = button("LOCK JALTALIA NOW");
        lock.setOnClickListener(v -> lockApp());
        body.addView(lock);
        final TextView note = text("Private keys remain on this phone. JaltaLia receives public keys, signed proofs and encrypted envelopes only.", 12, false);
        note.setTextColor(Color.rgb(120, 150, 175));
        note.setPadding(dp(4), dp(18), dp(4), 0);
        body.addView(note);
    }

    /**
     * Small view factories that share one look; sectionLabel adds top spacing that separates
     * groups within a page.
     */
    private TextView sectionLabel(String value) { final TextView v=text(value,12,true); v.setTextColor(Color.rgb(80,210,255)); v.setLetterSpacing(.12f); v.setPadding(0,dp(18),0,dp(6)); return v; }
    private Button navChromeButton(String value){ final Button b=new Button(this); b.setText(value); b.setTextColor(Color.rgb(110,220,255)); b.setTextSize(22); b.setBackgroundColor(Color.TRANSPARENT); b.setAllCaps(false); return b; }
    private Button bottomNav(String value){ final Button b=new Button(this); b.setText(value); b.setTextSize(11); b.setAllCaps(false); b.setTextColor(Color.rgb(135,155,180)); b.setGravity(Gravity.CENTER); b.setBackgroundColor(Color.TRANSPARENT); return b; }
    /**
     * Shows exactly one page. The null checks let it run when a page or button is missing, and the
     * selected nav button gets the bright colour.
     */
    private void showTab(View page, String title, Button selected) {
        for (View v : new View[]{chatsPage, contactsPage, walletPage, filesPage, settingsPage}) if (v != null) v.setVisibility(v == page ? View.VISIBLE : View.GONE);
        if (screenTitle != null) screenTitle.setText(title);
        for (Button b : new Button[]{navChats,navContacts,navWallet,navFiles,navSettings}) if (b != null) b.setTextColor(b == selected ? Color.rgb(65,220,255) : Color.rgb(125,145,170));
        // Two independent checks on one line: opening contacts rebuilds its list from
        // displayCache, and opening files rewrites the peer panel.
        if (page == contactsPage) refreshContactsUi(); if (page == filesPage) refreshFilesUi();
    }

    private void openMainMenu() {
        // Menu actions are picked by index, so the order of this array must match the which
        // branches below.
        final String[] items = new String[]{"New secure message", "Chats", "Contacts", "Wallet + recovery", "Encrypted files", "Refresh mailbox", "Lock JaltaLia", "End device session"};
        new AlertDialog.Builder(this).setTitle("JaltaLia Secure").setItems(items, (d, which) -> {
            if (which == 0) { showTab(chatsPage, "CHATS", navChats); recipientInput.requestFocus(); }
            else if (which == 1) showTab(chatsPage, "CHATS", navChats);
            else if (which == 2) showTab(contactsPage, "CONTACTS", navContacts);
            else if (which == 3) showTab(walletPage, "WALLET", navWallet);
            else if (which == 4) showTab(filesPage, "FILES", navFiles);
            else if (which == 5) refreshInbox();
            else if (which == 6) lockApp();
            else if (which == 7) logoutLocal();
        }).show();
    }

    /**
     * Lists only the peers in displayCache, which loadInbox fills with peers that have local
     * history; a name saved for a wallet with no messages does not show here until a message
     * exists.
     */
    private void refreshContactsUi() {
        if (contactsList == null) return; contactsList.removeAllViews();
        if (displayCache.isEmpty()) { final TextView empty=text("No saved contacts yet.",14,false); empty.setTextColor(Color.rgb(145,160,180)); contactsList.addView(empty); return; }
        // Each button shows the private or directory name over the shortened wallet, and tapping
        // it selects that conversation and returns to chats.
        for (Map.Entry<String,String> e : displayCache.entrySet()) { final String peer=e.getKey(); final Button b=button(e.getValue()+"\n"+shortWallet(peer)); b.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); b.setOnClickListener(v->{selectConversation(peer); showTab(chatsPage,"CHATS",navChats);}); contactsList.addView(b); }
    }
    /**
     * Shows the selected peer's name, or the shortened wallet when no name is cached.
     */
    private void refreshFilesUi() { if (filesPeerView==null) return; if(activePeer==null) filesPeerView.setText("Select a chat first. Files are encrypted before upload and decrypted only on the destination device."); else filesPeerView.setText("Secure file channel\n"+displayCache.getOrDefault(activePeer,shortWallet(activePeer))+"\n"+shortWallet(activePeer)); }
    /**
     * Case-insensitive substring match against each row's tag. A row without a tag, such as the
     * empty-state text, and any empty query keep rows visible. For example, the query " Ali "
     * becomes "ali" and keeps a row tagged "alice vix… hi".
     */
    private void filterConversationRows(String query){ if(conversationList==null)return; final String q=query==null?"":query.trim().toLowerCase(Locale.US); for(int i=0;i<conversationList.getChildCount();i++){ final View c=conversationList.getChildAt(i); final Object tag=c.getTag(); if(tag==null||q.isEmpty()) c.setVisibility(View.VISIBLE); else c.setVisibility(String.valueOf(tag).toLowerCase(Locale.US).contains(q)?View.VISIBLE:View.GONE);} }
    /**
     * Needs the wallet created at unlock; before that, or after lockApp, it only prompts the user
     * to unlock.
     */
    private void copyWalletAddress(){ if(wallet==null){statusView.setText("Unlock JaltaLia first.");return;} try{final String a=wallet.address(); final ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); if(cm!=null) cm.setPrimaryClip(ClipData.newPlainText("JaltaLia VIX Address",a)); statusView.setText("VIX address copied.");}catch(Exception e){showError(e);} }

    /**
     * Shared rounded, outlined panel background used for rows, the thread view and the info
     * panels.
     */
    private void stylePanel(View v){ final GradientDrawable g=new GradientDrawable(); g.setColor(Color.argb(205,4,17,29)); g.setCornerRadius(dp(16)); g.setStroke(dp(1),Color.rgb(24,112,150)); v.setBackground(g); }

    /**
     * Builds one conversation row: avatar initial, name, preview and a fixed encryption line. The
     * lowercase tag of name, peer and preview is what filterConversationRows matches against.
     */
    private View makeChatRow(String peer, String name, String preview){
        final LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12),dp(10),dp(12),dp(10)); stylePanel(row);
        final LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(88)); lp.setMargins(0,dp(5),0,dp(5)); row.setLayoutParams(lp);
        // The avatar letter is the first character of the name, upper-cased, or "V" when the name
        // is null or empty.
        final TextView avatar=text(name==null||name.isEmpty()?"V":name.substring(0,1).toUpperCase(Locale.US),18,true); avatar.setGravity(Gravity.CENTER); final GradientDrawable ag=new GradientDrawable(); ag.setShape(GradientDrawable.OVAL); ag.setColor(Color.rgb(5,34,54)); ag.setStroke(dp(2),Color.rgb(40,190,245)); avatar.setBackground(ag); row.addView(avatar,new LinearLayout.LayoutParams(dp(54),dp(54)));
        final LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(dp(12),0,dp(6),0); col.addView(text(name,17,true)); final TextView p=text(preview==null?"Encrypted conversation":preview,13,false); p.setTextColor(Color.rgb(155,185,215)); col.addView(p); final TextView status=text("▣  End-to-end encrypted",10,false); status.setTextColor(Color.rgb(45,205,255)); col.addView(status); row.addView(col,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); final TextView chev=text("›",26,false); chev.setTextColor(Color.rgb(70,205,255)); chev.setGravity(Gravity.CENTER); row.addView(chev,new LinearLayout.LayoutParams(dp(28),ViewGroup.LayoutParams.MATCH_PARENT)); row.setTag((name+" "+peer+" "+preview).toLowerCase(Locale.US)); row.setOnClickListener(v->selectConversation(peer)); return row;
    }

    /**
     * Text factory: size is in sp, and bold switches to the default bold typeface.
     */
    private TextView text(String value,int size,boolean bold){final TextView t=new TextView(this);t.setText(value);t.setTextSize(size);t.setTextColor(Color.WHITE); if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    /**
     * Single-line inputs get a fixed 52 dp height, while multiline ones wrap their content and
     * enable the multi-line input flag.
     */
    private EditText input(String hint,boolean multiline){final EditText e=new EditText(this);e.setHint(hint);e.setHintTextColor(Color.rgb(115,125,150));e.setTextColor(Color.WHITE);e.setTextSize(15);e.setSingleLine(!multiline);e.setInputType(multiline?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE:InputType.TYPE_CLASS_TEXT);e.setPadding(dp(16),dp(13),dp(16),dp(13));GradientDrawable g=new GradientDrawable();g.setColor(Color.argb(220,3,16,28));g.setCornerRadius(dp(14));g.setStroke(dp(1),Color.rgb(26,105,145));e.setBackground(g);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,multiline?ViewGroup.LayoutParams.WRAP_CONTENT:dp(52));lp.setMargins(0,dp(6),0,dp(6));e.setLayoutParams(lp);return e;}
    private Button button(String value){final Button b=new Button(this);b.setText(value);b.setTextSize(13);b.setAllCaps(false);b.setGravity(Gravity.CENTER);b.setTextColor(Color.rgb(210,240,250)); GradientDrawable g=new GradientDrawable();g.setColor(Color.argb(225,5,27,43)); g.setCornerRadius(dp(15));g.setStroke(dp(1),Color.rgb(32,139,184)); b.setBackground(g);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(50));lp.setMargins(0,dp(7),0,dp(7));b.setLayoutParams(lp);return b;}
    /**
     * Converts dp to pixels with rounding; for example, 16 dp at density 2.75 is 44 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}

    /**
     * Three visibility groups: the authorize button, the session-only controls (refresh, compose,
     * name saving, attachment) and the logout button. The body is posted to the UI thread, so io
     * tasks may call this.
     */
    private void setButtons(boolean authVisible, boolean authenticatedVisible, boolean logoutVisible){
        runOnUiThread(()->{
            authorizeButton.setVisibility(authVisible?View.VISIBLE:View.GONE);
            refreshButton.setVisibility(authenticatedVisible?View.VISIBLE:View.GONE);
            logoutButton.setVisibility(logoutVisible?View.VISIBLE:View.GONE);
            if(sendButton!=null) sendButton.setVisibility(authenticatedVisible?View.VISIBLE:View.GONE);
            if(recipientInput!=null) recipientInput.setVisibility(authenticatedVisible?View.VISIBLE:View.GONE);
            if(messageInput!=null) messageInput.setVisibility(authenticatedVisible?View.VISIBLE:View.GONE);
            if(contactNameInput!=null) contactNameInput.setVisibility(authenticatedVisible?View.VISIBLE:View.GONE);
            if(saveNameButton!=null) saveNameButton.setVisibility(authenticatedVisible?View.VISIBLE:View.GONE);
            if(attachFileButton!=null) attachFileButton.setVisibility(authenticatedVisible?View.VISIBLE:View.GONE);
        });
    }

    /**
     * The phrase currently on screen; non-null makes the copy button available, and lockApp clears
     * it.
     */
    private volatile String visibleRecoveryPhrase = null;

    private void setRecoveryVisible(boolean visible){
        runOnUiThread(() -> {
            final int visibility = visible ? View.VISIBLE : View.GONE;
            if(recoveryView!=null) recoveryView.setVisibility(visibility);
            if(recoveryInput!=null) recoveryInput.setVisibility(visibility);
            if(recoveryBackupButton!=null) recoveryBackupButton.setVisibility(visibility);
            // The copy button needs both conditions: the recovery section visible and a phrase
            // actually revealed.
            if(recoveryCopyButton!=null) recoveryCopyButton.setVisibility(visible && visibleRecoveryPhrase != null ? View.VISIBLE : View.GONE);
            if(recoveryRestoreButton!=null) recoveryRestoreButton.setVisibility(visibility);
        });
    }

    /**
     * Does nothing until initialization has created the vault. The button is disabled during the
     * work and re-enabled in finally, so a failure cannot leave it dead.
     */
    private void backupRecovery(){
        if(recoveryVault==null) return;
        recoveryBackupButton.setEnabled(false);
        io.execute(()->{
            try{
                final String phrase=recoveryVault.ensurePhrase(wallet);
                // The encrypted vault is uploaded only with an active session; without one the
                // phrase is still shown and the text says the sync is pending.
                if(sessionActive) recoveryVault.upload(api,wallet,cryptoBox,contactBook,historyStore,deviceId);
                // Published before the UI update posts, so copyRecoveryPhrase finds the phrase as
                // soon as the copy button appears.
                visibleRecoveryPhrase = phrase;
                runOnUiThread(() -> {
                    if(recoveryCopyButton!=null) recoveryCopyButton.setVisibility(View.VISIBLE);
                    recoveryView.setText("WRITE DOWN THESE 24 WORDS AND KEEP THEM OFFLINE\n\n"+phrase+(sessionActive?"\n\nEncrypted recovery vault synced.":"\n\nAuthorize this phone to sync the encrypted vault."));
                    statusView.setText("Recovery phrase ready. JaltaLia never receives these words.");
                });
            }catch(Exception e){showError(e);} finally{runOnUiThread(()->recoveryBackupButton.setEnabled(true));}
        });
    }

    private void copyRecoveryPhrase(){
        final String phrase = visibleRecoveryPhrase;
        // Copying works only from the revealed field, never from the input box, so nothing is
        // copied before a reveal or after lockApp.
        if(phrase == null || phrase.trim().isEmpty()) { statusView.setText("Reveal the 24-word recovery phrase first."); return; }
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if(clipboard == null) { statusView.setText("Clipboard is unavailable on this device."); return; }
        // The clip label is what clearRecoveryClipboardIfOwned checks later, to recognise this
        // app's phrase and leave other clips alone.
        clipboard.setPrimaryClip(ClipData.newPlainText("JaltaLia Recovery Phrase", phrase));
        statusView.setText("24 words copied. Clipboard will clear in 60 seconds.");
        // Cancels any earlier wipe timer, so the 60 seconds always count from the latest copy.
        clipboardHandler.removeCallbacksAndMessages(null);
        clipboardHandler.postDelayed(this::clearRecoveryClipboardIfOwned, 60_000L);
    }

    /**
     * Clears the clipboard only when its current clip carries the phrase label; a clip copied
     * afterwards by another app stays untouched.
     */
    private void clearRecoveryClipboardIfOwned(){
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if(clipboard == null || !clipboard.hasPrimaryClip()) return;
        final CharSequence label = clipboard.getPrimaryClipDescription() == null ? null : clipboard.getPrimaryClipDescription().getLabel();
        if(label == null || !"JaltaLia Recovery Phrase".contentEquals(label)) return;
        // clearPrimaryClip exists from API 28; older versions overwrite the clip with an empty one
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clipboard.clearPrimaryClip();
        else clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    /**
     * Only an empty field is refused on the UI thread; the phrase is checked on the io thread
     * before any state changes.
     */
    private void restoreRecovery(){
        final String phrase=recoveryInput.getText().toString().trim();
        if(phrase.isEmpty()){statusView.setText("Enter all 24 recovery words first.");return;}
        recoveryRestoreButton.setEnabled(false);
        io.execute(()->{
            try{
                // A phrase with an unknown word or a bad checksum is refused before anything changes.
                recoveryVault.recoveryIdForPhrase(phrase);
                // Best-effort logout of the current session before switching identity; a failure
                // here does not stop the restore.
                try{if(sessionActive)api.post("/auth/logout",new JSONObject());}catch(Exception ignored){}
                // The restore call uses a client with no token, independent of the current
                // session.
                final ApiClient restoreApi=new ApiClient(null);
                final RecoveryVault.RestoreResult r=recoveryVault.restore(restoreApi,phrase,cryptoBox,contactBook,historyStore);
                // The old token is dropped so the phone must authorize again against the restored
                // wallet; the restored device id, if any, replaces the stored one.
                secureStore.remove(TOKEN_KEY);
                if(r.deviceId!=null&&!r.deviceId.isEmpty()){byte[]b=r.deviceId.getBytes(StandardCharsets.UTF_8);try{secureStore.put(DEVICE_ID_KEY,b);}finally{Arrays.fill(b,(byte)0);}}
                // Every holder is rebuilt from storage after the restore and the session is marked
                // inactive. The canonical phrase is shown, and authorizePhone queues a new
                // challenge task that runs after this one finishes.
                wallet=VixWallet.loadOrCreate(this); cryptoBox=new CryptoBox(this); cryptoBox.ensureKeys(); deviceId=loadOrCreateDeviceId(); api=new ApiClient(null); sessionActive=false; showWallet(); final String restoredPhrase = visibleRecoveryPhrase = recoveryVault.ensurePhrase(wallet); runOnUiThread(()->{ if(recoveryCopyButton!=null) recoveryCopyButton.setVisibility(View.VISIBLE); recoveryInput.setText(""); recoveryView.setText("CANONICAL 24-WORD VIX WALLET RECOVERY\n\n"+restoredPhrase+"\n\nRecovery verified for "+r.walletAddress+". This phrase now restores the wallet even without the recovery vault."); statusView.setText("Recovery complete. Re-authorizing this device..."); }); authorizePhone();
            }catch(Exception e){showError(e);}finally{runOnUiThread(()->recoveryRestoreButton.setEnabled(true));}
        });
    }

    /**
     * Returns the stored id, or creates "android-" plus a random UUID (44 characters) and stores
     * it. The byte buffers are zeroed in finally on both paths.
     */
    private String loadOrCreateDeviceId() throws Exception {
        byte[] bytes = secureStore.get(DEVICE_ID_KEY);
        if (bytes != null) {
            try { return new String(bytes, StandardCharsets.UTF_8); }
            finally { Arrays.fill(bytes, (byte)0); }
        }
        final String id = "android-" + UUID.randomUUID().toString();
        final byte[] fresh = id.getBytes(StandardCharsets.UTF_8);
        try { secureStore.put(DEVICE_ID_KEY, fresh); }
        finally { Arrays.fill(fresh, (byte)0); }
        return id;
    }

    /**
     * Builds the text on the calling thread and posts only the view update. Ids longer than 26
     * characters are cut there, so a 44-character id shows its first 26 characters followed by
     * "…".
     */
    private void showWallet() throws Exception {
        final String address = wallet.address();
        final String device = deviceId.length() > 26 ? deviceId.substring(0, 26) + "…" : deviceId;
        runOnUiThread(() -> walletView.setText("VIX wallet\n" + address + "\n\nDevice\n" + device));
    }

    /**
     * Runs synchronously on the calling io thread. The session counts as valid only when the
     * server says ok and its wallet matches the local address, ignoring case. Any exception,
     * including a network error, removes the stored token and returns to the unauthorized state.
     */
    private void validateSession() {
        try {
            JSONObject session = api.get("/auth/session");
            if (!session.optBoolean("ok", false)) throw new Exception("session rejected");
            String sessionWallet = session.optString("wallet", "");
            if (!wallet.address().equalsIgnoreCase(sessionWallet)) throw new Exception("session belongs to a different wallet");
            showAuthorized();
            // showAuthorized sets sessionActive first, which the recovery-vault sync at the end of
            // loadInbox checks.
            loadInbox();
        } catch (Exception e) {
            try { secureStore.remove(TOKEN_KEY); } catch (Exception ignored) {}
            api.setToken(null);
            showUnauthorized();
        }
    }

    /**
     * Two-step authorization. The first public call sends the wallet and device public keys and
     * receives a challenge. The wallet signs that challenge, and a second call registers the
     * device and returns a device token.
     */
    private void authorizePhone() {
        // Every session control is hidden while authorization runs, so it cannot be started twice
        // from the buttons.
        setButtons(false, false, false);
        runOnUiThread(() -> statusView.setText("Authorizing this phone with your VIX wallet..."));
        io.execute(() -> {
            try {
                final String chainAddress = wallet.address();
                final String publicKeyHex = wallet.publicKeyHex();
                final String deviceKey = cryptoBox.agreementBundle();
                final String signingKey = cryptoBox.signingBundle();
                final JSONObject startBody = new JSONObject();
                startBody.put("chain_address", chainAddress);
                startBody.put("public_key_hex", publicKeyHex);
                startBody.put("device_id", deviceId);
                startBody.put("public_key_b64", deviceKey);
                startBody.put("signing_public_key_b64", signingKey);
                final JSONObject start = api.postPublic("/auth/wallet/challenge", startBody);
                final String challenge = start.getString("challenge");
                // Only the signature is sent; the signing itself happens locally through the
                // wallet.
                final String signature = wallet.signHex(challenge);
                final JSONObject verifyBody = new JSONObject();
                verifyBody.put("challenge_id", start.getString("challenge_id"));
                verifyBody.put("chain_address", chainAddress);
                verifyBody.put("public_key_hex", publicKeyHex);
                verifyBody.put("signature_hex", signature);
                verifyBody.put("device_id", deviceId);
                verifyBody.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
                verifyBody.put("device_type", "android-native");
                verifyBody.put("public_key_b64", deviceKey);
                verifyBody.put("signing_public_key_b64", signingKey);
                final JSONObject verify = api.postPublic("/auth/wallet/register", verifyBody);
                final String token = verify.getString("device_token");
                final byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
                // The token is stored before it is used, and its byte copy is zeroed even if the
                // put fails.
                try { secureStore.put(TOKEN_KEY, tokenBytes); } finally { Arrays.fill(tokenBytes, (byte)0); }
                api.setToken(token);
                // The new token is confirmed with the same check as at startup, which also starts
                // the inbox load and polling.
                validateSession();
            } catch (Exception e) { showError(e); showUnauthorized(); }
        });
    }

    /**
     * Ends polling and leaves only the authorize button visible; the body may run on any thread
     * because view work is posted.
     */
    private void showUnauthorized() {
        sessionActive = false;
        syncHandler.removeCallbacksAndMessages(null);
        runOnUiThread(() -> {
            statusView.setText("VIX wallet ready. This phone is not authorized yet.");
            inboxView.setText("Authorize this phone to open its JaltaLia mailbox.");
        });
        setButtons(true, false, false);
    }

    private void showAuthorized() {
        sessionActive = true;
        runOnUiThread(() -> statusView.setText("Secure VIX session active on this phone."));
        setButtons(false, true, true);
        // The plan and wallet status load in their own io task; a failure there leaves the
        // placeholder text and does not affect the session.
        io.execute(() -> { try { loadAccountOverview(); } catch (Exception ignored) {} });
        scheduleForegroundSync();
    }

    private void scheduleForegroundSync() {
        // Any pending tick is removed first, so at most one is ever queued; nothing is scheduled
        // without a session.
        syncHandler.removeCallbacksAndMessages(null);
        if (!sessionActive) return;
        syncHandler.postDelayed(this::onForegroundSyncTick, 15_000L);
    }

    /**
     * Runs on the main thread and hands the network work to io, so the poll never blocks the UI.
     */
    private void onForegroundSyncTick() {
        if (!sessionActive || isFinishing()) return;
        io.execute(this::loadInboxInBackground);
    }

    /**
     * Reschedules after every load, successful or not, so the next tick comes 15 s after this one
     * ends; once sessionActive is false, scheduleForegroundSync stops the chain.
     */
    private void loadInboxInBackground() {
        try { loadInbox(); } catch (Exception ignored) { /* silent poll; UI shows last-known state */ }
        runOnUiThread(this::scheduleForegroundSync);
    }

    /**
     * A null limit in the policy means "unlimited". For example, saved_contacts_count 3 with
     * saved_contacts_limit 10 gives "3/10", and encrypted_file_bytes 1572864 with storage_bytes
     * 1073741824 gives "1.5 MB/1.0 GB".
     */
    private void loadAccountOverview() throws Exception {
        final JSONObject body = api.get("/account/policy");
        final JSONObject policy = body.getJSONObject("policy");
        final JSONObject status = api.get("/wallet/status");
        final String contacts = policy.isNull("saved_contacts_limit")
                ? "unlimited"
                : policy.optInt("saved_contacts_count", 0) + "/" + policy.optInt("saved_contacts_limit", 0);
        final String retention = policy.isNull("retention_days")
                ? "unlimited"
                : policy.optInt("retention_days", 0) + " days";
        final String file = policy.isNull("max_file_bytes")
                ? "unlimited"
                : formatBytes(policy.optLong("max_file_bytes", 0L));
        final String storage = policy.isNull("storage_bytes")
                ? "unlimited"
                : formatBytes(policy.optLong("encrypted_file_bytes", 0L)) + "/" + formatBytes(policy.optLong("storage_bytes", 0L));
        final String messenger = "Plan: " + policy.optString("plan_name", "Default")
                + " · contacts " + contacts
                + " · retention " + retention
                + " · file " + file
                + " · storage " + storage;
        // The transaction line reflects only the transactions_enabled flag from wallet status.
        final String vixLine = status.optBoolean("transactions_enabled", false)
                ? "VIX transaction wallet active"
                : "VIX transaction wallet ready · TX-v3 staging · transfers disabled";
        runOnUiThread(() -> {
            planView.setText(messenger);
            txWalletView.setText(vixLine);
        });
    }

    /**
     * Values below 1024 stay in bytes. Larger values are divided by 1024 until they fall under
     * 1024, or until TB is reached, with one decimal below 10 and none from 10 up. For example,
     * 1536 gives "1.5 KB" and 15360 gives "15 KB".
     */
    private String formatBytes(long value) {
        if (value < 1024L) return value + " B";
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        double number = value;
        int unit = 0;
        while (number >= 1024.0 && unit < units.length - 1) { number /= 1024.0; unit++; }
        return String.format(Locale.US, number >= 10 ? "%.0f %s" : "%.1f %s", number, units[unit]);
    }

    /**
     * Reload on demand, only while a session is active. Both the success and the error path call
     * showAuthorized, which restarts polling.
     */
    private void refreshInbox() {
        if (!sessionActive) return;
        // Only logout stays visible while the reload runs.
        setButtons(false, false, true);
        runOnUiThread(() -> statusView.setText("Refreshing native inbox..."));
        io.execute(() -> {
            try { loadInbox(); showAuthorized(); } catch (Exception e) { showError(e); showAuthorized(); }
        });
    }

    /**
     * Fetches up to 100 inbox envelopes (read ones included) and up to 100 sent ones. They are
     * merged without duplicates and sorted by created_at compared as plain strings, latest first
     * in string order.
     */
    private void loadInbox() throws Exception {
        String address = wallet.address();
        JSONObject inbox = api.get("/messages/inbox/" + ApiClient.enc(address) + "?limit=100&include_read=true");
        JSONObject sent = api.get("/messages/sent/" + ApiClient.enc(address) + "?limit=100");
        ArrayList<JSONObject> messages = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        addMessages(inbox.optJSONArray("messages"), false, messages, seen);
        addMessages(sent.optJSONArray("messages"), true, messages, seen);
        Collections.sort(messages, (a, b) -> b.optString("created_at", "").compareTo(a.optString("created_at", "")));

        // Envelopes are decrypted into history before history is read back, so this load's
        // messages appear in the rows built below.
        syncEnvelopesToHistory(messages, address);
        final JSONObject policy = api.get("/account/policy").getJSONObject("policy");
        // Retention is applied on every load with the plan's current value; a null retention_days
        // passes null.
        historyStore.applyRetentionDays(policy.isNull("retention_days") ? null : policy.getInt("retention_days"));
        final JSONArray localHistory = historyStore.recent(0);
        Map<String, List<JSONObject>> localByPeer = new LinkedHashMap<>();
        // Groups the rows returned by recent(0) per peer, in order of first appearance, skipping
        // rows with no peer or with the own wallet as peer.
        for (int i = 0; i < localHistory.length(); i++) {
            JSONObject item = localHistory.getJSONObject(i);
            final String peer = item.optString("peer_wallet", "");
            if (peer.isEmpty() || address.equalsIgnoreCase(peer)) continue;
            localByPeer.computeIfAbsent(peer, ignored -> new ArrayList<>()).add(item);
        }
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, String> previews = new LinkedHashMap<>();
        Map<String, String> conversationStrings = new LinkedHashMap<>();
        final Map<String, JSONObject> files = new LinkedHashMap<>();
        // For each peer: the name may need a directory call, the preview comes from the peer's
        // first row, and the file descriptor is the first row in the group that parses as one.
        for (Map.Entry<String, List<JSONObject>> entry : localByPeer.entrySet()) {
            final String peer = entry.getKey();
            final String displayName = resolveDisplayName(peer);
            names.put(peer, displayName);
            conversationStrings.put(peer, buildHistoryThread(entry.getValue(), displayName));
            previews.put(peer, previewHistory(entry.getValue().get(0)));
            final JSONObject descriptor = latestFileDescriptor(entry.getValue());
            if (descriptor != null) files.put(peer, descriptor);
        }
        // Keeps the current selection while that peer still has history; otherwise it falls to the
        // first peer, or to null when there is none.
        if (activePeer == null || !localByPeer.containsKey(activePeer)) activePeer = localByPeer.isEmpty() ? null : localByPeer.keySet().iterator().next();
        // The caches are replaced on the UI thread, which alone reads them, before the rows built
        // below read the new names and threads.
        final String selected = activePeer;
        runOnUiThread(() -> {
            threadCache.clear(); threadCache.putAll(conversationStrings);
            displayCache.clear(); displayCache.putAll(names);
            latestFileByPeer.clear(); latestFileByPeer.putAll(files);
            // Rows are rebuilt from scratch. Re-selecting the peer refreshes the thread and
            // download button, and the current search text is applied again to the new rows.
            conversationList.removeAllViews();
            if (localByPeer.isEmpty()) {
                final TextView empty = text("No conversations yet. Send a secure message to start one.", 14, false);
                empty.setTextColor(Color.rgb(150,160,185)); conversationList.addView(empty);
                inboxView.setText("No conversation selected yet.");
            } else {
                for (String peer : localByPeer.keySet()) {
                    conversationList.addView(makeChatRow(peer, names.get(peer), previews.get(peer)));
                }
                if (selected != null) selectConversation(selected);
                refreshContactsUi(); refreshFilesUi();
                filterConversationRows(chatSearchInput.getText().toString());
            }
        });
        // Runs after every load, manual or polled, and is throttled inside.
        syncRecoveryVaultIfConfigured();
    }

    /**
     * Uploads only with a session and a vault holding a secret, at most every 300000 ms. The
     * timestamp advances only after a successful upload, so a failed upload is retried on the next
     * load. For example, with the last sync at time t, a poll at t+240 s is skipped and one at
     * t+300 s uploads.
     */
    private void syncRecoveryVaultIfConfigured(){
        try {
            final long now=System.currentTimeMillis();
            if(!sessionActive||recoveryVault==null||!recoveryVault.hasSecret()||now-lastRecoverySyncMs<300_000L) return;
            recoveryVault.upload(api,wallet,cryptoBox,contactBook,historyStore,deviceId);
            lastRecoverySyncMs=now;
        }catch(Exception ignored){}
    }

    /**
     * An envelope counts as sent when its sender matches the own address, ignoring case, and the
     * peer is the other side. Each envelope is decrypted on its own path and upserted under its
     * dedupe key, so a re-fetched envelope maps to the same history row. A failure on one envelope
     * skips only that envelope, which is then not stored.
     */
    private void syncEnvelopesToHistory(List<JSONObject> messages, String address){
        for(JSONObject message : messages){
            try{
                boolean sent=address.equalsIgnoreCase(message.optString("sender_wallet"));
                final String peer=sent?message.optString("recipient_wallet"):message.optString("sender_wallet");
                if(peer==null||peer.isEmpty()||address.equalsIgnoreCase(peer))continue;
                String body=sent?VixMessageCrypto.decryptSent(message,cryptoBox,address,deviceId):VixMessageCrypto.decryptInbound(message,cryptoBox,address,deviceId);
                historyStore.upsert(dedupeKey(message,sent),peer,sent,message.optString("created_at",""),message.optString("status",""),body);
                // A delivered receipt is posted only for inbound envelopes whose status is neither
                // delivered nor read, so later loads stop posting once the server reports one of
                // those.
                if(!sent && !"delivered".equals(message.optString("status")) && !"read".equals(message.optString("status"))) postDeliveredReceipt(message.optString("message_id"));
            }catch(Exception ignored){}
        }
    }

    /**
     * File descriptors are shown as their attachment summary. Line breaks are flattened, the text
     * is capped at 52 characters plus "…", and "You: " marks rows with direction "out".
     */
    private String previewHistory(JSONObject item){
        final String body=displayHistoryBody(item.optString("body","")).replace('\n',' ').replace('\r',' ').trim();
        final String preview=body.length()>52?body.substring(0,52)+"…":body;
        return("out".equals(item.optString("direction"))?"You: ":"")+preview;
    }

    /**
     * Walks the list backwards from index min(size-1, 199), so at most the first 200 rows are
     * used, printed in reverse list order; 250 rows print indices 199 down to 0. An empty list
     * gives an empty string.
     */
    private String buildHistoryThread(List<JSONObject> peerMessages,String peerName){
        final StringBuilder out=new StringBuilder();
        for(int i=Math.min(peerMessages.size()-1,199);i>=0;i--){
            final JSONObject item=peerMessages.get(i);
            out.append("out".equals(item.optString("direction"))?"You":peerName).append("\n");
            out.append(displayHistoryBody(item.optString("body","")));
            final String at=item.optString("created_at","");
            if(!at.isEmpty())out.append("\n").append(at);
            out.append("\n\n");
        }
        return out.toString().trim();
    }

    /**
     * A null array is ignored and non-object entries are skipped; only the first envelope with a
     * given key is kept. The I:/S: prefixes keep inbox and sent keys apart, so the same id in both
     * lists is not merged.
     */
    private void addMessages(JSONArray arr, boolean sent, List<JSONObject> out, Set<String> seen) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject msg = arr.optJSONObject(i);
            if (msg == null) continue;
            String key = dedupeKey(msg, sent);
            if (seen.add(key)) out.add(msg);
        }
    }

    /**
     * Prefers client_message_id from aad_json.meta, then message_id; a sent envelope with client
     * id "c1" gets "S:c1". When neither exists, the key holds a fresh random UUID, so such an
     * envelope gets a different key on each call.
     */
    private String dedupeKey(JSONObject msg, boolean sent) {
        try {
            JSONObject aad = msg.optJSONObject("aad_json");
            JSONObject meta = aad == null ? null : aad.optJSONObject("meta");
            String clientMessageId = meta == null ? "" : meta.optString("client_message_id", "");
            if (!clientMessageId.isEmpty()) return (sent ? "S:" : "I:") + clientMessageId;
        } catch (Exception ignored) {}
        return (sent ? "S:" : "I:") + msg.optString("message_id", UUID.randomUUID().toString());
    }

    /**
     * Tries, in order, the private local name, the directory display_name, the directory
     * public_alias, and finally the shortened wallet; a failure at any step falls through to the
     * next.
     */
    private String resolveDisplayName(String peerWallet) {
        try { String local = contactBook.getName(peerWallet); if (local != null && !local.isEmpty()) return local; } catch (Exception ignored) {}
        try { JSONObject dir = api.getPublic("/directory/" + ApiClient.enc(peerWallet)); String name = dir.optString("display_name", "").trim(); if (name.isEmpty()) name = dir.optString("public_alias", "").trim(); if (!name.isEmpty()) return name; } catch (Exception ignored) {}
        return shortWallet(peerWallet);
    }

    /**
     * Decrypts one envelope for a preview with the same 52-character cap as previewHistory; any
     * decryption failure yields "Encrypted message".
     */
    private String previewFor(JSONObject msg, String address) {
        try {
            boolean sent = address.equalsIgnoreCase(msg.optString("sender_wallet"));
            String text = sent ? VixMessageCrypto.decryptSent(msg, cryptoBox, address, deviceId) : VixMessageCrypto.decryptInbound(msg, cryptoBox, address, deviceId);
            text = text.replace('\n', ' ').replace('\r', ' ').trim(); if (text.length() > 52) text = text.substring(0, 52) + "…";
            return (sent ? "You: " : "") + text;
        } catch (Exception e) { return "Encrypted message"; }
    }

    /**
     * Builds a thread straight from envelopes, with at most 40, walking backwards as
     * buildHistoryThread does. It posts delivered receipts for inbound envelopes, and any that
     * fail to decrypt become a fixed placeholder line.
     */
    private String buildThread(String peer, List<JSONObject> peerMessages, String address, String displayName) {
        StringBuilder out = new StringBuilder();
        for (int i = Math.min(peerMessages.size()-1, 39); i >= 0; i--) {
            JSONObject msg = peerMessages.get(i);
            boolean sent = address.equalsIgnoreCase(msg.optString("sender_wallet"));
            out.append(sent ? "You" : displayName).append("\n");
            try {
                out.append(sent ? VixMessageCrypto.decryptSent(msg, cryptoBox, address, deviceId) : VixMessageCrypto.decryptInbound(msg, cryptoBox, address, deviceId));
                if (!sent && !"delivered".equals(msg.optString("status")) && !"read".equals(msg.optString("status"))) postDeliveredReceipt(msg.optString("message_id"));
            } catch (Exception e) { out.append("[Encrypted message unavailable on this device]"); }
            String at = msg.optString("created_at", ""); if (!at.isEmpty()) out.append("\n").append(at);
            out.append("\n\n");
        }
        return out.toString().trim();
    }

    /**
     * A body is a file descriptor only when it parses as a JSON object with vix_type "file" and
     * version 1; anything else, plain text included, returns null and is shown as text.
     */
    private JSONObject parseFileDescriptor(String body) { try { JSONObject o=new JSONObject(body); return "file".equals(o.optString("vix_type"))&&o.optInt("version",0)==1?o:null; } catch(Exception e){ return null; } }
    /**
     * For example, name "a.pdf" with clear_bytes 2048 gives "📎 a.pdf · 2.0 KB · encrypted
     * attachment"; a missing size (-1) drops the size part.
     */
    private String displayHistoryBody(String body){ final JSONObject f=parseFileDescriptor(body); if(f==null)return body; final long size=f.optLong("clear_bytes",-1); return "📎 "+f.optString("name","Encrypted file")+(size>=0?" · "+formatBytes(size):"")+" · encrypted attachment"; }
    /**
     * Returns the descriptor from the first row, in list order, that carries one.
     */
    private JSONObject latestFileDescriptor(List<JSONObject> rows){ for(JSONObject row:rows){ final JSONObject f=parseFileDescriptor(row.optString("body","")); if(f!=null)return f; } return null; }
    /**
     * Runs on the UI thread. It fills the compose fields for the peer, shows the cached thread,
     * and arms the download button with that peer's newest descriptor.
     */
    private void selectConversation(String peer){ activePeer=peer; recipientInput.setText(peer); try{contactNameInput.setText(contactBook.getName(peer));}catch(Exception e){contactNameInput.setText("");} final String name=displayCache.get(peer); statusView.setText("Secure chat with "+(name==null?shortWallet(peer):name)); inboxView.setText(threadCache.getOrDefault(peer,"No messages in this conversation yet.")); pendingDownloadDescriptor=latestFileByPeer.get(peer); if(downloadFileButton!=null)downloadFileButton.setVisibility(pendingDownloadDescriptor==null?View.GONE:View.VISIBLE); }

    /**
     * Needs both a recipient and a name. A recipient matching "VIX" followed by 61 hex digits, in
     * any case, is used as the wallet; anything else is resolved through the directory. The
     * contact is saved on the server before the local name is stored, and the inbox is then
     * reloaded so the name appears.
     */
    private void saveWalletName() {
        final String recipient=recipientInput.getText().toString().trim(); final String name=contactNameInput.getText().toString().trim();
        if(recipient.isEmpty()||name.isEmpty()){statusView.setText("Enter a wallet/alias and the name you want to remember.");return;}
        io.execute(()->{try{String wallet=recipient;if(!wallet.matches("(?i)^VIX[0-9a-f]{61}$")){JSONObject d=api.getPublic("/directory/"+ApiClient.enc(wallet));wallet=d.getString("wallet");}JSONObject p=new JSONObject();p.put("peer_wallet",wallet);api.post("/contacts/save",p);contactBook.setName(wallet,name);activePeer=wallet;final String saved=wallet;runOnUiThread(()->{recipientInput.setText(saved);statusView.setText("Saved "+name+" for "+shortWallet(saved)+".");});loadInbox();}catch(Exception e){showError(e);}});
    }

    /**
     * Empty ids are skipped and errors are ignored; a later load posts again while the envelope's
     * status is still neither delivered nor read.
     */
    private void postDeliveredReceipt(String messageId) {
        if (messageId == null || messageId.isEmpty()) return;
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("message_id", messageId);
            receipt.put("wallet", wallet.address());
            receipt.put("device_id", deviceId);
            receipt.put("status", "delivered");
            api.post("/messages/receipt", receipt);
        } catch (Exception ignored) {}
    }

    /**
     * Both fields are trimmed and required. The send button is disabled until the io task ends in
     * finally. On success the recipient field is replaced by the resolved wallet in activePeer and
     * the message field is cleared.
     */
    private void sendNative() {
        final String recipient = recipientInput.getText().toString().trim();
        final String message = messageInput.getText().toString().trim();
        if (recipient.isEmpty() || message.isEmpty()) { statusView.setText("Enter a VIX recipient and message."); return; }
        sendButton.setEnabled(false); statusView.setText("Encrypting and signing on this phone...");
        io.execute(() -> {
            try {
                final int count = sendEncryptedPlaintext(recipient, message, contactNameInput.getText().toString().trim());
                loadInbox();
                runOnUiThread(() -> { recipientInput.setText(activePeer); messageInput.setText(""); statusView.setText("Encrypted message sent to " + count + " secure device" + (count == 1 ? "." : "s.")); });
            } catch (Exception e) { showError(e); } finally { runOnUiThread(() -> sendButton.setEnabled(true)); }
        });
    }

    /**
     * The recipient, wallet or alias, is resolved through the directory, and the own wallet is
     * refused. An optional name is saved, then one envelope is encrypted and submitted for each
     * active recipient device, and the number sent is returned. With no devices nothing is sent; a
     * failure partway leaves the earlier envelopes submitted and throws.
     */
    private int sendEncryptedPlaintext(String recipient,String message,String contactName)throws Exception{final JSONObject dir=api.getPublic("/directory/"+ApiClient.enc(recipient));final String recipientWallet=dir.getString("wallet");if(wallet.address().equalsIgnoreCase(recipientWallet))throw new Exception("Choose another VIX identity as recipient.");if(contactName!=null&&!contactName.trim().isEmpty()){JSONObject p=new JSONObject();p.put("peer_wallet",recipientWallet);api.post("/contacts/save",p);contactBook.setName(recipientWallet,contactName.trim());}activePeer=recipientWallet;JSONArray devices=dir.optJSONArray("devices");if(devices==null||devices.length()==0)throw new Exception("Recipient has no active JaltaLia device.");int count=0;for(int i=0;i<devices.length();i++){JSONObject envelope=VixMessageCrypto.encryptOutbound(message,wallet.address(),deviceId,recipientWallet,devices.getJSONObject(i),cryptoBox);api.post("/messages/submit",envelope);count++;}return count;}

    /**
     * Needs a session and a recipient. The document picker accepts any type, and the picker flag
     * keeps onStop from locking while it is open.
     */
    private void pickFile(){if(!sessionActive)return;if(recipientInput.getText().toString().trim().isEmpty()){statusView.setText("Choose a VIX recipient before attaching a file.");return;}Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");externalPickerInProgress=true;startActivityForResult(i,REQ_PICK_FILE);}

    /**
     * The plan limits are checked before encryption, using the declared size plus 32 bytes; an
     * unknown size (negative) skips both checks. With max_file_bytes 10485760, a 10485740-byte
     * file gives 10485772 and is refused. Otherwise the file is encrypted to a temporary file and
     * uploaded. Its descriptor, with any expiry, is then sent as ordinary message text, and the
     * temporary file is deleted in finally whether or not this succeeds.
     */
    private void handleSelectedFile(Uri uri){if(uri==null)return;final String recipient=recipientInput.getText().toString().trim();final String contactName=contactNameInput.getText().toString().trim();attachFileButton.setEnabled(false);statusView.setText("Encrypting attachment on this phone...");io.execute(()->{EncryptedFileTransfer.Prepared prepared=null;try{JSONObject dir=api.getPublic("/directory/"+ApiClient.enc(recipient));final String recipientWallet=dir.getString("wallet");JSONObject policy=api.get("/account/policy").getJSONObject("policy");long clearSize=EncryptedFileTransfer.declaredSize(this,uri);if(!policy.isNull("max_file_bytes")&&clearSize>=0&&clearSize+32>policy.getLong("max_file_bytes"))throw new Exception("Selected file exceeds your plan's file-size limit.");if(!policy.isNull("storage_bytes")&&clearSize>=0&&policy.optLong("encrypted_file_bytes",0)+clearSize+32>policy.getLong("storage_bytes"))throw new Exception("Selected file exceeds your remaining encrypted-storage allowance.");prepared=EncryptedFileTransfer.encrypt(this,uri);JSONObject up=api.uploadEncryptedFile(recipientWallet,prepared.encryptedFile,prepared.fileId,prepared.sha256);JSONObject descriptor=EncryptedFileTransfer.descriptor(prepared,up.isNull("expires_at")?null:up.optString("expires_at",null));int count=sendEncryptedPlaintext(recipientWallet,descriptor.toString(),contactName);loadInbox();final String name=prepared.name;runOnUiThread(()->statusView.setText("Encrypted file "+name+" sent to "+count+" secure device"+(count==1?".":"s.")));}catch(Exception e){showError(e);}finally{if(prepared!=null&&prepared.encryptedFile!=null)prepared.encryptedFile.delete();runOnUiThread(()->attachFileButton.setEnabled(true));}});}

    /**
     * The save dialog suggests the descriptor's name and MIME type, with fallbacks when they are
     * absent.
     */
    private void downloadLatestFile(){if(pendingDownloadDescriptor==null)return;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(pendingDownloadDescriptor.optString("mime","application/octet-stream"));i.putExtra(Intent.EXTRA_TITLE,pendingDownloadDescriptor.optString("name","JaltaLia-file"));externalPickerInProgress=true;startActivityForResult(i,REQ_SAVE_FILE);}

    /**
     * The descriptor is captured at call time. The ciphertext is downloaded into the cache
     * directory, and its returned hash is compared, ignoring case, with the descriptor's
     * ciphertext_sha256 before decryption. A mismatch throws before decryptTo runs, and the
     * temporary file is deleted in finally.
     */
    private void saveDownloadedFile(Uri destination){final JSONObject descriptor=pendingDownloadDescriptor;if(descriptor==null||destination==null)return;downloadFileButton.setEnabled(false);statusView.setText("Downloading encrypted attachment...");io.execute(()->{File encrypted=null;try{encrypted=File.createTempFile("jaltalia-download-",".bin",getCacheDir());String sha=api.downloadEncryptedFile(descriptor.getString("file_id"),encrypted);if(!sha.equalsIgnoreCase(descriptor.getString("ciphertext_sha256")))throw new GeneralSecurityException("Encrypted file hash verification failed.");EncryptedFileTransfer.decryptTo(this,encrypted,descriptor,destination);runOnUiThread(()->statusView.setText("Attachment decrypted and saved successfully."));}catch(Exception e){showError(e);}finally{if(encrypted!=null)encrypted.delete();runOnUiThread(()->downloadFileButton.setEnabled(true));}});}

    /**
     * Null gives "unknown", and up to 18 characters are returned unchanged; longer values keep the
     * first 10 and last 6 characters, so a 64-character address becomes 17.
     */
    private String shortWallet(String wallet) { if (wallet == null || wallet.length() <= 18) return wallet == null ? "unknown" : wallet; return wallet.substring(0, 10) + "…" + wallet.substring(wallet.length() - 6); }
    /**
     * Empty or null gives "no hash"; values over 16 characters are cut to 16 plus "…".
     */
    private String shortHash(String hash) { if (hash == null || hash.isEmpty()) return "no hash"; return hash.length() > 16 ? hash.substring(0, 16) + "…" : hash; }

    /**
     * The server logout is best-effort; the local token is removed and the UI is reset even when
     * that call fails.
     */
    private void logoutLocal() {
        io.execute(() -> {
            try { api.post("/auth/logout", new JSONObject()); } catch (Exception ignored) {}
            try { secureStore.remove(TOKEN_KEY); api.setToken(null); showUnauthorized(); } catch (Exception e) { showError(e); }
        });
    }

    /**
     * Falls back to the exception's class name when the message is null or blank; the text is
     * posted, so any thread may call this.
     */
    private void showError(Exception e) { final String message = e.getMessage(); final String safe = message == null || message.trim().isEmpty() ? e.getClass().getSimpleName() : message; runOnUiThread(() -> statusView.setText("Error: " + safe)); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_DEVICE_CREDENTIAL) {
            // Cleared before onAppUnlocked, for either result, so a cancelled prompt can be
            // reopened by the next onResume.
            unlockInProgress = false;
            if (resultCode == RESULT_OK) onAppUnlocked();
            else runOnUiThread(() -> statusView.setText("JaltaLia remains locked."));
            return;
        }
        if (requestCode == REQ_PICK_FILE) {
            // The picker flag is cleared whether the user picked a file or cancelled.
            externalPickerInProgress=false;
            if(resultCode==RESULT_OK&&data!=null)handleSelectedFile(data.getData());
            return;
        }
        if(requestCode==REQ_SAVE_FILE){ externalPickerInProgress=false; if(resultCode==RESULT_OK&&data!=null)saveDownloadedFile(data.getData()); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the splash, returning to a locked app prompts again, unless a prompt is already
        // pending.
        if (splashPassed && !appUnlocked && !unlockInProgress) {
            requestAppUnlock();
        }
    }

    @Override
    protected void onStop() {
        // Leaving view locks the app, except during a configuration change or while the credential
        // prompt or an external picker covers the activity.
        super.onStop();
        // The main UI only exists once the splash has been passed.
        if (splashPassed && !isChangingConfigurations() && !unlockInProgress && !externalPickerInProgress) lockApp();
    }

    /**
     * Drops the session, the caches and the key holders, and clears the phrase clipboard if it
     * still holds the phrase. initialized is reset so the next unlock builds everything again.
     * The key holders are dropped on the io thread, after any initialization or poll still
     * running there and using them; the session is ended there once more, and the screen covered
     * again after that task's own updates.
     */
    private void lockApp() {
        // Cleared at once, so onResume prompts again and initializeSecureState can run fresh after
        // the next unlock.
        appUnlocked = false;
        initialized = false;
        sessionActive = false;
        syncHandler.removeCallbacksAndMessages(null);
        visibleRecoveryPhrase = null;
        // Runs immediately on the calling thread, which for the lock button and onStop is the UI
        // thread.
        clearRecoveryClipboardIfOwned();
        // Only UI-thread state is touched here, the caches and views, so it is always posted
        // rather than called directly from io.
        final Runnable cover = () -> {
            threadCache.clear();
            displayCache.clear();
            walletView.setText("VIX wallet protected");
            if (planView != null) planView.setText("Messenger plan protected");
            if (txWalletView != null) txWalletView.setText("VIX transaction wallet protected");
            statusView.setText("JaltaLia is locked.");
            inboxView.setText("Authenticate to view encrypted conversations.");
            if (conversationList != null) conversationList.removeAllViews();
            if (recipientInput != null) recipientInput.setText("");
            if (contactNameInput != null) contactNameInput.setText("");
            if (messageInput != null) messageInput.setText("");
            if (recoveryView != null) recoveryView.setText("Recovery is protected. Authenticate to reveal or restore your 24 words.");
            setRecoveryVisible(false);
            setButtons(false, false, false);
        };
        runOnUiThread(cover);
        // Queued behind any earlier io work, which may still read these fields; the session flag
        // and poll timer are cleared again here in case that work restarted them.
        io.execute(() -> {
            sessionActive = false;
            syncHandler.removeCallbacksAndMessages(null);
            visibleRecoveryPhrase = null;
            activePeer = null;
            wallet = null;
            cryptoBox = null;
            api = null;
            contactBook = null;
            deviceId = null;
            // Posted again after the teardown, so views that an earlier io task repopulated are
            // covered once more.
            runOnUiThread(cover);
        });
    }

    @Override
    protected void onDestroy() {
        sessionActive = false;
        // Polling is stopped before the activity is destroyed. shutdownNow then interrupts the
        // running io task and drops queued ones.
        syncHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        io.shutdownNow();
    }
}
