/*
 * Runs the login inside a WebView and turns the authorization callback into a saved session. A
 * background thread fetches the authorize URL, the WebView loads it, and every navigation passes
 * through intercept. Non-web schemes are handed to the system to open the external app, and the
 * callback URL's code and state go to Prevision.login off the main thread. When the account has
 * several stores, pick asks for one before done saves the session. The handled flag makes sure the
 * callback is acted on once, and every error ends in fail, which offers a retry or closes the
 * screen.
 */
package cn.ellevik.reception;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public final class LoginActivity extends Activity {

    /**
     * Worker threads post here because views and the WebView may only be touched on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private TextView status;
    private Ui.Bar bar;
    /**
     * Set by the first callback hit and cleared only by start, so a callback seen again in
     * onPageStarted or on a redirect is swallowed rather than exchanged twice.
     */
    private boolean handled;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.backdrop(this);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 18);
        root.setPadding(pad, Ui.dp(this, 44), pad, 0);
        // Replaces the fixed 44dp top padding with the real top inset plus 12dp, and pads the
        // bottom by the bottom inset.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            root.setPadding(pad, insets.getSystemWindowInsetTop() + Ui.dp(this, 12), pad,
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        Ui.immersive(this);

        LinearLayout head = Ui.row(this);
        head.addView(Ui.iconButton(this, R.drawable.ic_back, v -> finish()));
        head.addView(Ui.gap(this, 14));
        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.title(this, "飞书登录", 24));
        titles.addView(Ui.text(this, "用门店系统里的飞书账号 · 测试服", 12, Ui.MUTED));
        head.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(head);

        LinearLayout tip = Ui.row(this);
        tip.setBackground(Ui.outline(this, 0xFAFFFBF4, 0x33C8A170, 16));
        tip.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
        tip.addView(Ui.icon(this, R.drawable.ic_info, Ui.GOLD, 16));
        tip.addView(Ui.gap(this, 10));
        status = Ui.text(this, "正在打开飞书授权页…", 13, Ui.INK);
        tip.addView(status, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(tip, Ui.wide(this, 16));

        bar = new Ui.Bar(this);
        bar.set(-1);
        root.addView(bar, Ui.wide(this, 10));

        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(Ui.outline(this, 0xFFFFFFFF, Ui.CARD_EDGE, 22));
        Ui.shadow(frame, 2);
        // Clips the WebView's drawing to the frame's outline so its content does not paint past
        // the frame background.
        frame.setClipToOutline(true);
        web = new WebView(this);
        frame.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Zero height with weight 1 gives the frame all vertical space left under the header, tip
        // and bar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        lp.topMargin = Ui.dp(this, 10);
        lp.bottomMargin = Ui.dp(this, 18);
        root.addView(frame, lp);
        setContentView(root);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            // Both overloads route to intercept; returning true stops the WebView from loading the
            // URL itself.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return intercept(r.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return intercept(Uri.parse(url));
            }

            // Second check for navigations that reach page start without shouldOverrideUrlLoading,
            // such as the loadUrl from start; stopLoading cancels the page.
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                Uri u = Uri.parse(url);
                if (intercept(u)) {
                    v.stopLoading();
                    return;
                }
                bar.setVisibility(View.VISIBLE);
            }

            @Override public void onPageFinished(WebView v, String url) {
                // After the callback the status must keep its "logging in" text instead of being
                // overwritten with the hint.
                if (handled) return;
                bar.setVisibility(View.INVISIBLE);
                status.setText("点「使用飞书登录」会跳到飞书 App，确认后回到这里自动完成");
            }
        });
        start();
    }

    private void start() {
        // Reset so that a retry after a failed or abandoned callback can accept a new one.
        handled = false;
        bar.setVisibility(View.VISIBLE);
        status.setText("正在打开飞书授权页…");
        // authorizeUrl throws IOException, so it runs off the main thread and only the load or the
        // failure is posted back.
        new Thread(() -> {
            try {
                String url = Prevision.authorizeUrl();
                main.post(() -> web.loadUrl(url));
            } catch (IOException e) {
                main.post(() -> fail("打不开飞书登录：" + e.getMessage()));
            }
        }).start();
    }

    /** 返回 true 表示这个地址由我们接管，WebView 不再自己去加载 */
    private boolean intercept(Uri uri) {
        // A null URI is left to the WebView's normal loading.
        if (uri == null) return false;
        String url = uri.toString();
        // 飞书授权完成后浏览器会被带回这个地址，code 和 state 就在查询参数里
        if (url.startsWith(Prevision.CALLBACK)) {
            // Duplicate hits are still claimed so the WebView never loads the callback page.
            if (handled) return true;
            handled = true;
            String code = uri.getQueryParameter("code");
            String state = uri.getQueryParameter("state");
            // An empty or missing code, or a missing state, ends in fail; handled stays true until
            // the user retries.
            if (code == null || code.isEmpty() || state == null) {
                fail("飞书没有授权，请重试");
                return true;
            }
            exchange(code, state);
            return true;
        }
        // intent:// 和外部 scheme 交给系统去拉起飞书 App
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) {
            Log.i("Login", "external " + url);
            try {
                Intent i = scheme.equals("intent")
                        ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        : new Intent(Intent.ACTION_VIEW, uri);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                startActivity(i);
            } catch (Exception e) {
                // A parse error or a missing handler app only shows a toast, and true is still
                // returned so the WebView never tries to load the scheme.
                Ui.toast(this, "没能打开飞书 App，请改用「其他登录方式」扫码或输入账号");
            }
            return true;
        }
        // Ordinary http and https pages load in the WebView.
        return false;
    }

    private void exchange(String code, String state) {
        bar.setVisibility(View.VISIBLE);
        status.setText("正在登录门店系统…");
        // Hidden while the exchange runs; the retry action in fail makes it visible again.
        web.setVisibility(View.INVISIBLE);
        new Thread(() -> {
            try {
                // done runs on this worker thread and posts its own UI work.
                done(Prevision.login(code, state));
            } catch (Prevision.NeedStore ns) {
                // NeedStore is caught before IOException so a multi-store account goes to the
                // picker instead of the error sheet.
                main.post(() -> pick(ns));
            } catch (IOException e) {
                main.post(() -> fail(e.getMessage()));
            }
        }).start();
    }

    private void pick(Prevision.NeedStore ns) {
        Ui.Sheet sh = Ui.sheet(this)
                .title("你在哪家门店上班？")
                .message("你的飞书账号关联了多家门店，选一家登录。之后可以在设置里退出重选。");
        for (String[] s : ns.stores) {
            // Each entry sends s[0] to pickStore and shows s[1] as the label; the ticket from
            // NeedStore ties the choice to this login.
            sh.option(R.drawable.ic_store, Ui.ACCENT, s[1], null, () -> {
                status.setText("正在登录 " + s[1] + "…");
                new Thread(() -> {
                    try {
                        done(Prevision.pickStore(ns.ticket, s[0]));
                    } catch (IOException e) {
                        main.post(() -> fail(e.getMessage()));
                    }
                }).start();
            });
        }
        sh.onClose(() -> fail("没有选择门店")).show();
    }

    /**
     * Saves the session before sync and kick, so the pipeline pass that kick starts can resume
     * recordings that stopped while logged out.
     */
    private void done(Prevision.Session s) {
        Core core = Core.get(this);
        core.api.save(s);
        core.duty.sync();
        core.pipeline.kick();
        core.changed();
        main.post(() -> {
            // With an empty storeName only the name is shown, so name A and storeName "" gives
            // "已登录：A".
            Toast.makeText(this, "已登录：" + s.name + (s.storeName.isEmpty() ? "" : " · " + s.storeName), Toast.LENGTH_LONG).show();
            finish();
        });
    }

    private void fail(String msg) {
        // Late failures from worker threads after the screen has started closing are dropped.
        if (isFinishing()) return;
        bar.setVisibility(View.INVISIBLE);
        status.setText(msg);
        Ui.sheet(this)
                .title("登录没有成功")
                .message(msg)
                .action("重试", Ui.Kind.PRIMARY, () -> {
                    web.setVisibility(View.VISIBLE);
                    start();
                })
                .action("取消", Ui.Kind.PLAIN, this::finish)
                .onClose(this::finish)
                .show();
    }

    @Override protected void onDestroy() {
        // Releases the WebView's resources together with the activity.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
