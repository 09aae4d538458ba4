/*
 * Routes a click on one view to a public-account screen. The listener registers itself on the view
 * in its constructor. Clicks are ignored while `flag` is true, which is the default, so a caller
 * must call `setflag(false)` first. Each accepted click reloads the account at `mPosition` from
 * `getRecomendPublicAccount`, replacing the one passed in. It then opens a web page or a p2p
 * message screen for subscribed accounts, or the info page otherwise.
 */
package com.meltano.msc.mobilechinacreator.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.List;

public class OnPublicNumberClicklistener implements View.OnClickListener {
    private PublicAccount publicAccount;
    private Context context;
    /**
     * While true, `onClick` returns at once; it starts true, so the listener stays silent until
     * `setflag(false)`.
     */
    private boolean flag = true;
    /**
     * Defaults to 0, so without `setPosition` the first recommended account is loaded on each
     * click.
     */
    private int mPosition;

    private View view;

    public OnPublicNumberClicklistener(View v, PublicAccount publicAccount, Context context) {
        this.view = v;
        this.publicAccount = publicAccount;
        this.context = context;
        // Self-registration means callers only construct the listener; calling
        // `setOnClickListener` again elsewhere would replace it.
        v.setOnClickListener(this);
    }

    public void setflag(boolean flag) {
        this.flag = flag;
    }


    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    /**
     * On `SQLException` the previous `publicAccount` is kept: either the constructor's value or
     * the last one loaded. The click still routes with that account.
     */
    private void queryPublicAccount(){
        try {
            List accounts = PublicAccountDao.getRecomendPublicAccount();
            publicAccount = (PublicAccount) accounts.get(mPosition);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (flag) {
            return;
        }
        // Reloading before the checks means routing uses the account at `mPosition`, not the one
        // captured at construction.
        queryPublicAccount();
        //如果关注了
        if (publicAccount.subscribeStatus.equals("1")) {
            // Type "3" needs a non-blank `indexUrl` for the web page; otherwise it falls to the
            // message screen.
            if (publicAccount.type.equals("3") && !StringUtil.isBlank(publicAccount.indexUrl)) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", publicAccount.indexUrl);
                intent.putExtra("senderId", "PUB_5");
                context.startActivity(intent);
            } else {
                Intent msgdetailView = new Intent();
                msgdetailView.putExtra("sessionType", "p2p");
                msgdetailView.putExtra("messtype", "3");
                msgdetailView.putExtra("record_DB_ID", publicAccount.appId);
                msgdetailView.putExtra("recordID", publicAccount.appId);
                msgdetailView.setClass(context, MessageDetailViewActivity.class);
                context.startActivity(msgdetailView);
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("public_id", publicAccount.appId);
            intent.setClass(context, PublicNumInfoActivity.class);
            context.startActivity(intent);
        }
    }

}
