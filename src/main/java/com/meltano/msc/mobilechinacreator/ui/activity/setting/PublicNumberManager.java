/*
 * Shows a settings page that loads a fixed server page inside a WebView under the title "公众号管理".
 * The back control in the title bar closes the activity.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

/**
 *公众号管理
 */
public class PublicNumberManager extends BaseMSCActivity
{

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_manager);
        initView();

        StatusBarUtil.setStatuBar(PublicNumberManager.this);
    }

    private void initView()
    {
        web = (WebView) findViewById(R.id.webview);
        // Setting a plain WebViewClient makes link taps and redirects load inside this WebView
        // rather than being handed to another app.
        web.setWebViewClient(new WebViewClient());
        // The address is the file host URL from CloudEngine with a fixed path appended, so it
        // follows whatever host CloudEngine returns.
        web.loadUrl(com.meltano.msc.mobilechinacreator.dataengine.CloudEngine.getfileHostURL() + "/app/module/appmanage/login.jsp");
        ((TextView)findViewById(R.id.common_title_view)).setText("公众号管理");
        // The back control only finishes the activity; the page keeps no state on this side.
        WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PublicNumberManager.this.finish();
            }
        });

    }
}
