/*
 * Works out which public account a list row stands for and opens the matching screen when the row
 * is tapped. It reads the DictDataAccount at the fixed index `pos` from
 * `queryDictDataAccount("6")`. It passes that record's `dictdataName` to `AppUtil.calculation` and
 * takes the clicked row's `PublicAccount` from the list that comes back. A subscribed account
 * (`subscribeStatus` "1") goes to a web page or to a p2p message screen, depending on its type and
 * URL. Any other account goes to its info page.
 */
package com.meltano.msc.mobilechinacreator.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.uitls.AppUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;

import java.sql.SQLException;
import java.util.List;

public class AppListItemClickListener implements AdapterView.OnItemClickListener {

    private Context context;
    /**
     * Index into the `queryDictDataAccount("6")` results, fixed for this listener. It picks the
     * record whose derived list holds the rows, unlike `position`, which picks the row.
     */
    private int pos;

    public AppListItemClickListener(Context context, int pos) {
        this.context = context;
        this.pos = pos;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PublicAccount publicAccount = null;

        try {
            // Only `SQLException` is caught here, so any other failure in these three lines is
            // left to the caller.
            DictDataAccount dAccount = (DictDataAccount) DictDataAccountDao.queryDictDataAccount("6").get(pos);
            List data = AppUtil.calculation(dAccount.dictdataName);
            publicAccount = (PublicAccount) data.get(position);
        } catch (SQLException e) {
            e.printStackTrace();
            // Returning here matters because `publicAccount` is still null after a failed query
            // and would be dereferenced below.
            return;
        }
        //如果关注了
        if (publicAccount.subscribeStatus.equals("1")) {
            // A type "3" account with a blank `indexUrl` does not get the web page; it falls
            // through to the message screen.
            if (publicAccount.type.equals("3") && !StringUtil.isBlank(publicAccount.indexUrl)) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", publicAccount.indexUrl);
                intent.putExtra("senderId", "PUB_5");
                context.startActivity(intent);
            } else {
                Intent msgdetailView = new Intent();
                msgdetailView.putExtra("sessionType", "p2p");
                msgdetailView.putExtra("messtype", "3");
                // The same `appId` goes under both record keys, so the message screen can read
                // either one.
                msgdetailView.putExtra("record_DB_ID", publicAccount.appId);
                msgdetailView.putExtra("recordID", publicAccount.appId);
                msgdetailView.setClass(context, MessageDetailViewActivity.class);
                context.startActivity(msgdetailView);
            }
        } else {
            // Any status other than "1" lands here, including an empty status.
            Intent intent = new Intent();
            intent.putExtra("public_id", publicAccount.appId);
            intent.setClass(context, PublicNumInfoActivity.class);
            context.startActivity(intent);
        }


    }

}
