/*
 * Shows the profile of a group the user is not in: its name, header image, tags, admin list and a
 * join QR code. It also offers either a join button or, when opened from an invitation, accept and
 * reject buttons. onCreate reads the intent extras and local tag dictionary, then initView binds
 * the views and starts the group-info and QR-code server calls. Every server callback packs its
 * outcome into a Message whose what code is routed by strangeInfoHandler, and only that handler
 * touches views. Accepting an invitation chains a second call, refreshAdBook, before the activity
 * finishes with RESULT_OK.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.entity.Group;
import com.meltano.msc.mobilechinacreator.entity.Option;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.MyScrollView;
import com.meltano.msc.mobilechinacreator.uitls.GsonUtil;
import com.meltano.msc.mobilechinacreator.uitls.MathUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Invitation mode is chosen by the presence of the inviteUser extra; without it the screen is in
 * apply-to-join mode.
 */
public class StrangeGroupInfoActiviy extends BaseMSCActivity {
	private LinearLayout layoutQrcode;
    private TextView strangeGroupName;
    private TextView MemberTitle;
    private LinearLayout layoutGroupTags;
    private GridView Members;
    private AddMemberBottomAdapter bottomAdapter;
    /**
     * Starts as an empty string but is replaced by getStringExtra in initData, which yields null
     * when the caller omitted the extra.
     */
    private String groupId = "";
    private String groupName = "";
    private View joinGroup;
    private View btnAccept;
    private View btnReject;
    /**
     * Built once in initView; its iv_scan image is filled only after the QR code arrives, and only
     * then does tapping layoutQrcode show it.
     */
    private Dialog dialog = null;
    /**
     * A non-null value switches initView to invitation mode and is sent as inviteUserId when
     * accepting.
     */
    private String inviteUser;
    /**
     * Only the value "1" changes the success tip, to the waiting-for-review text.
     */
    private String memberType;
    private List<Contact> groupMembers;
    /**
     * Receives the "grouplist" entry once member data arrives, and is attached to the intent when
     * a member cell is tapped.
     */
    private Bundle bundle;
    /**
     * Filled from the "members" array of the group-info response; shared by the grid adapter and
     * the bundle.
     */
    private List<Contact> list;
    private ImageView ivGroupHeadImg;
    
    /**
     * Each code is a distinct what value so the handler switch can tell the callbacks apart; OK
     * and ERR codes come in pairs per server call.
     */
    private final int QUERY_STRANGEGROUP_INFO_OK = 1000;
    private final int QUERY_STRANGEGROUP_INFO_ERR = 1001;
    private final int GET_EWCOID_OK = 1002;
    private final int GET_EWCOID_ERR = 1003;
    private final int JOIN_GROUP_OK = 1004;
    private final int JOIN_GROUP_ERR = 1005;
    private static final int ACCEPT_INFO_OK = 1007;
    private static final int ACCEPT_INFO_ERR = 1008;
    private static final int UPDATE_CONTACT_OK = 1014;
    private static final int UPDATE_CONTACT_ERR = 1015;

    /**
     * Each Option holds a dictionary name, which is matched against the group's tag string, and a
     * value, which is the text shown on the tag chip.
     */
    private ArrayList<Option> tagOptions = new ArrayList<Option>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strange_group_info);
		// initData must run first: initView reads groupName and inviteUser, and its server calls
		// send groupId.
		initData();
		initView();
		StatusBarUtil.setStatuBar(this);
	}
	
	private void initData() {
		groupId = getIntent().getStringExtra("groupId");
		groupName = getIntent().getStringExtra("groupName");
		inviteUser = getIntent().getStringExtra("inviteUser");
		memberType = getIntent().getStringExtra("memberType");

        List<DictDataAccount> grpTags;
        try {
            // If either query throws, grpTags falls back to an empty list, so no tag chips can
            // appear later; groupMembers keeps whatever was assigned before the throw.
            groupMembers = ContactDao.queryContactsByType(groupId);
            grpTags = DictDataAccountDao.queryDictDataAccount("8");
        } catch (SQLException e) {
            e.printStackTrace();
            grpTags = new ArrayList<DictDataAccount>();
        }

        // Loads the tag dictionary stored under the key "8" into tagOptions; a failed query leaves
        // it empty.
        for(DictDataAccount grpTag : grpTags) {
            tagOptions.add(new Option(grpTag.getDictdataName(), grpTag.getDictdataValue()));
        }
	}

	private void initView() {
		// Created before queryStrangeGroupInfo because the handler later stores the member list in
		// it.
		bundle = new Bundle();
		TextView TvTitle = (TextView) findViewById(R.id.common_title_view);
		TvTitle.setText("群资料");
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		layoutQrcode = (LinearLayout) findViewById(R.id.strange_qrcode);
		strangeGroupName = (TextView) findViewById(R.id.strange_group_name);
		MemberTitle = (TextView) findViewById(R.id.strange_member_title);
		layoutGroupTags = (LinearLayout) findViewById(R.id.strange_group_tags);
		MyScrollView srlContent = (MyScrollView) findViewById(R.id.strange_group_detail_srolllayout);
		srlContent.setGestureDetector(mGestureDetector);
		Members= (GridView) findViewById(R.id.strange_group_members);
		joinGroup = (View) findViewById(R.id.btn_join);
		btnAccept = (View) findViewById(R.id.btn_accept);
		btnReject = (View) findViewById(R.id.btn_reject);
		list = new ArrayList<Contact>();
		ivGroupHeadImg = (ImageView) findViewById(R.id.strange_group_head_img);
        layoutGroupTags.setOnClickListener(onClickListener); // 设置群标签点击响应
		joinGroup.setOnClickListener(onClickListener);
		strangeGroupName.setText(groupName);
		// Only sends the request; the views are filled later, in the QUERY_STRANGEGROUP_INFO_OK
		// branch of the handler.
		queryStrangeGroupInfo();
        // Any cell opens the full member list regardless of position; "grouplist" is in the bundle
        // only once the group info has loaded.
        Members.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("selectOrgID",groupId);
				intent.putExtra("groupName",groupName);
				intent.putExtra("type", "1");
				intent.putExtras(bundle);
				intent.setClass(StrangeGroupInfoActiviy.this, GroupManagerlistActivity.class);
				StrangeGroupInfoActiviy.this.startActivity(intent);
            }
        });
        // The dialog must exist before the QR response is handled, since GET_EWCOID_OK looks up
        // iv_scan inside it.
        dialog = new Dialog(this,R.style.dialog);
        dialog.setCancelable(true);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View scanView = inflater.inflate(
                R.layout.dialog_group_scan, null);
        dialog.setContentView(scanView);
        getJoinGrpQrCodeAsync();

        // Invitation mode hides the join button and the QR area and shows accept and reject; the
        // QR request above is still sent.
        if(inviteUser != null) {
            joinGroup.setVisibility(View.GONE);
            layoutQrcode.setVisibility(View.GONE);
            btnAccept.setVisibility(View.VISIBLE);
            btnReject.setVisibility(View.VISIBLE);

            btnAccept.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    acceptJoinGrpRequestAsync();
                }
            });
            btnReject.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    reject();
                }
            });
        }
	}

    /**
     * One listener serves the join button and the tag row, told apart by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_join :
                    applyToJoinGrp(); // 申请加入群
                    break;
                case R.id.strange_group_tags:
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("tagOptions", tagOptions);
                    intent.putExtras(bundle);
                    intent.setClass(StrangeGroupInfoActiviy.this, GroupTagsActivity.class);
                    StrangeGroupInfoActiviy.this.startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Sends the join application for groupId; the result appears only as a toast, with no progress
     * indicator and no change to the screen.
     */
    private void applyToJoinGrp() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", groupId);
        ServerEngine.serverCall("applyToJoinGrp", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String serviceid, Map<String, Object> data,
                                          boolean success, int actionId, String msg, Map<String, Object> exttrainfo) {
                if (success) {
                    strangeInfoHandler.sendEmptyMessage(JOIN_GROUP_OK);
                } else {
                    strangeInfoHandler.sendEmptyMessage(JOIN_GROUP_ERR);
                }

                return true;
            }
        });
    }

    private void getJoinGrpQrCodeAsync() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", groupId);
        ServerEngine.serverCall("getJoinGrpQrCode", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String serviceid, Map<String, Object> data,
                                          boolean success, int actionId, String msg, Map<String, Object> exttrainfo) {
                // On success obj is the QR image address from "qrCodeSrc"; on failure it is the
                // server message. If data is null on success, the thrown exception is caught and a
                // fixed error text is used instead.
                Message msgObj = Message.obtain();
                try {
                    msgObj.what = success ? GET_EWCOID_OK : GET_EWCOID_ERR;
                    msgObj.obj = success ? data.get("qrCodeSrc") : msg;
                } catch (Exception e) {
                    msgObj.what = GET_EWCOID_ERR;
                    msgObj.obj = "获取群组二维码失败！";
                }

                strangeInfoHandler.sendMessage(msgObj);

                return true;
            }
        }, false);
    }

	/**
	 * Fetches the group profile; the whole response map goes to the handler, which reads
	 * "userGroup", "members" and "memberSize".
	 */
	private void queryStrangeGroupInfo() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupId", groupId);
		ServerEngine.serverCall("queryStrangeGrpInfo", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String serviceid,Map<String, Object> data, boolean success, int actionId,
					String msg, Map<String, Object> exttrainfo) {
				Message msgObj = Message.obtain();

				System.out.println(data.toString());

				// An empty response counts as an error even when success is true; obj stays null,
				// which is fine because that branch shows a fixed text.
				if(!StringUtil.isObjEmpty(data)) {
					msgObj.what = success ? QUERY_STRANGEGROUP_INFO_OK : QUERY_STRANGEGROUP_INFO_ERR;
					msgObj.obj = data;
				} else {
					msgObj.what = QUERY_STRANGEGROUP_INFO_ERR;
				}
				strangeInfoHandler.sendMessage(msgObj);

				return true;
			}
		});
    }

	/**
	 * Returning true marks the message as handled; every branch, including default, sets isSuccess
	 * to true.
	 */
	@SuppressWarnings("unchecked")
	private  Handler strangeInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msgObj) {
			boolean isSuccess = false;
			switch(msgObj.what) {
				// Final step of accepting an invitation: the local contacts are refreshed, so the
				// success tip is shown and the caller receives RESULT_OK.
				case UPDATE_CONTACT_OK:
					closeProgress();

					showToast(getAcceptJoinSuccessTip());

					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();

					isSuccess = true;
					break;
				// The progress indicator was already closed at ACCEPT_INFO_OK, so only the message
				// is shown and the activity stays open.
				case UPDATE_CONTACT_ERR:
					showToast((String) msgObj.obj);

					isSuccess = true;
					break;
				// The invitation was accepted on the server; the address book is then refreshed,
				// sending the version saved under the user's id plus "AddressBookVersion", or "0"
				// when none is saved.
				case ACCEPT_INFO_OK:
					closeProgress();

					Map<String, Object> params = new HashMap<String, Object>();
					String addBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
					params.put("AddressBookVersion", addBookVersion == null ? "0" : addBookVersion);
					ServerEngine.serverCall("refreshAdBook", params, new ServerCallback() {
						@Override
						public boolean serverCallback(String arg0, final Map<String, Object> data, boolean arg2,
													  int arg3, String arg4, Map<String, Object> arg5) {
							Message msgObj = Message.obtain();
							try {
								// The "txl" map is written to the local database before the code
								// is chosen; a throw, such as from a null data map, turns the
								// result into UPDATE_CONTACT_ERR with a fixed message.
								DE.getDataEngine().updateLocalDBContacts((Map<String, Object>) data.get("txl"), true, null, null);
								msgObj.what = arg2 ? UPDATE_CONTACT_OK : UPDATE_CONTACT_ERR;
								msgObj.obj = arg4;
							} catch (Exception e) {
								msgObj.what = UPDATE_CONTACT_ERR;
								msgObj.obj = "更新本地联系人失败！";
							}

							strangeInfoHandler.sendMessage(msgObj);

							return true;
						}
					}, false);

					isSuccess = true;
					break;
				case ACCEPT_INFO_ERR:
					closeProgress();
					showToast((String) msgObj.obj);

					isSuccess = true;
					break;
				// The QR area becomes clickable only here, so tapping it before the response
				// arrives does nothing.
				case GET_EWCOID_OK:
					ImageView iv = (ImageView) dialog.findViewById(R.id.iv_scan);
					getImageFetcherInstance(StrangeGroupInfoActiviy.this).loadImage(StrangeGroupInfoActiviy.this, msgObj.obj.toString(), iv);

					layoutQrcode.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.show();
						}
					});

					isSuccess = true;
					break;

				case GET_EWCOID_ERR:
					ToastManager.getInstance(getApplicationContext()).showToast((String) msgObj.obj);

					isSuccess = true;
					break;

				case JOIN_GROUP_OK:
					ToastManager.getInstance(getApplicationContext()).showToast("申请发送成功");

					isSuccess = true;
					break;
				case JOIN_GROUP_ERR:
					ToastManager.getInstance(getApplicationContext()).showToast("申请发送失败");

					isSuccess = true;
					break;
				// The title shows the count from "memberSize" in the form 群管理员 ( N人 ); each member
				// map becomes a Contact holding its head image, name and id.
				case QUERY_STRANGEGROUP_INFO_OK:
					Map<String,Object> groupParam = (Map<String,Object>) msgObj.obj;
					queryGroupInfoCallback(groupParam);
					List<Map<String,Object>> Resparam = (List<Map<String,Object>>)groupParam.get("members");
					MemberTitle.setText("群管理员"+" ( "+MathUtil.doubleObj2Int(groupParam.get("memberSize"))+"人 )");
					if(!StringUtil.isObjEmpty(Resparam)) {
						for(Map<String,Object> member : Resparam) {
							Contact contact = new Contact();
							contact.HEAD_IMG = (String) member.get("headImg");
							contact.NAME = (String) member.get("memberName");
							contact.ID = (String) member.get("memberId");
							list.add(contact);
							// The same list object is stored on every pass, so the result is the
							// same as storing it once after the loop.
							bundle.putSerializable("grouplist",(Serializable) list);
						}
					}
					// The adapter is set even when no members came back, which leaves the grid
					// empty; list is never cleared, so a repeated response would append
					// duplicates.
					bottomAdapter = new AddMemberBottomAdapter(StrangeGroupInfoActiviy.this.getApplicationContext(),
							BitmapUtils.getInstance(getApplicationContext()),
							list);
					Members.setAdapter(bottomAdapter);

					isSuccess = true;
					break;
				case QUERY_STRANGEGROUP_INFO_ERR:
					ToastManager.getInstance(getApplicationContext()).showToast("查询群资料失败");

					isSuccess = true;
					break;
				default:
					isSuccess = true;
					break;
			}

			return isSuccess;
		}
	});
    /**
     * Converts "userGroup" into a Group, adds a chip for each dictionary tag found in its
     * comma-separated tag string, and loads the header image.
     */
    private void queryGroupInfoCallback(Map<String, Object> groupReulst) {
        Group groupObj = GsonUtil.fromMap((Map<String,Object>) groupReulst.get("userGroup"), Group.class);

        int tagSize = 0;
        for(Option tagOption : tagOptions) {
            // A group with no tag string adds no chips, and its tag options stay unselected.
            if(groupObj.getGroupTags() != null) {
                // Both sides are wrapped in commas so the first and last tags in the list can
                // match, and a name cannot match as part of a longer tag. Example: groupTags "ab,c"
                // becomes ",ab,c,", so ",c," is found but ",a," and ",b," are not.
                if(("," + groupObj.getGroupTags() + ",").indexOf("," + tagOption.getOptionName() + ",") != -1) {
                    TextView groupTag = new TextView(this);
                    groupTag.setText(tagOption.getOptionValue());
                    groupTag.setBackgroundResource(R.drawable.shape_tv_tag);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins and padding are raw pixel values, so chip spacing varies with screen
                    // density.
                    layoutParams.setMargins(20, 0, 0, 0);
                    groupTag.setLayoutParams(layoutParams);
                    groupTag.setPadding(20, 20, 20, 20);
                    groupTag.setTextColor(getResources().getColor(R.color.common_item_white));
                    layoutGroupTags.addView(groupTag);

                    // The selected flag travels with tagOptions to GroupTagsActivity when the tag
                    // row is tapped.
                    tagOption.setSelected(true);
                    tagSize++;
                    // Stops after the second match, so at most two chips are added; with three
                    // matching tags, the third option is neither shown nor marked selected.
                    if(tagSize > 1)
                        break;
                }
            }
        }

        // Runs whether or not any tag matched.
        getImageFetcherInstance(this).loadImage(this, groupObj.getHeadImg(), ivGroupHeadImg);
    }

    /**
     * Accepts the invitation from inviteUser for groupId; the progress shown here is closed in
     * both the ACCEPT_INFO_OK and ACCEPT_INFO_ERR branches.
     */
    private void acceptJoinGrpRequestAsync() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("inviteUserId", inviteUser);
        params.put("groupId", groupId);

        showProgress();

        ServerEngine.serverCall("acceptJoinGrpRequest", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String arg0, final Map<String, Object> data, boolean arg2,
                                          int arg3, String arg4, Map<String, Object> arg5) {
                Message msgObj = Message.obtain();

                if (arg2) {
                    msgObj.what = ACCEPT_INFO_OK;
                } else {
                    msgObj.what = ACCEPT_INFO_ERR;
                    // Only failures carry the server message; the OK branch does not read obj.
                    msgObj.obj = arg4;
                }

                strangeInfoHandler.sendMessage(msgObj);

                return true;
            }
        }, false);
    }

    /**
     * memberType "1" means the user still needs admin approval; any other value, null included,
     * gives the joined-group text with groupName.
     */
    private String getAcceptJoinSuccessTip() {
        if("1".equals(memberType)) {
            return "已同意进群，正在等待管理员审核。";
        } else {
            return "你成功加入群（" + groupName + "）";
        }
    }

    /**
     * No server call is made; the caller gets the same RESULT_OK and empty intent as after a
     * successful accept, so the result code alone cannot tell the two apart.
     */
    private void reject() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
