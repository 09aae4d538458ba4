/*
 * Holds one public-account record, stored by ORMLite as a row of the publicaccount table keyed by
 * appId, and also usable as a Serializable object. Records are built either from positional
 * arguments or from a loosely typed map. With a map, each known key becomes a String column and
 * the leftover keys are kept as a JSON string in the inherited otherInfo field. Flag columns hold
 * "1" or "0" as text: the boolean getters and setters convert between that text and true/false,
 * while the String setters write the raw value. Fields without @DatabaseField live only in memory
 * and are not written to the table.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "publicaccount")
public class PublicAccount extends DBRecord implements Serializable{
	/**
	 * Primary key: queryForId and createOrUpdate find the row by this value, so two records with
	 * the same appId map to one row.
	 */
	@DatabaseField(id = true)
	public String appId;
	@DatabaseField
	public String appName;
	@DatabaseField
	public String type;
	/**
	 * Stored as text, so queries that order by it compare strings, e.g. "10" sorts before "9".
	 */
	@DatabaseField
	public String sort;
	@DatabaseField
	public String qp;
	@DatabaseField
	public String disableChat;
	@DatabaseField
	public String initialWord;
	@DatabaseField
	public String funcDesc;
	@DatabaseField
	public String headImg;
	@DatabaseField
	public String subscribeStatus;
	@DatabaseField
	public String isRecommend;
	@DatabaseField
	public String isReceive;
	@DatabaseField
	public String isHome;
	@DatabaseField
	public String appType;
	@DatabaseField
	public String isBanner;
	@DatabaseField
	public String bannerPic;
	/**
	 * The map constructor sets 0 here when the key is absent.
	 */
	@DatabaseField
	public int badge;
	@DatabaseField
	public String indexUrl;

	
	/**
	 * Ordering column for the recommend and home queries; the map constructor truncates a
	 * fractional value toward zero, e.g. "3.7" becomes 3.
	 */
	@DatabaseField
	public int userSort;
	
	
	/**
	 * 是否分组
	 * */
	public boolean isSplit =false;
	
	/**
	 * Not a column, so a record loaded from the table always starts with false here.
	 */
	public boolean isMyItem =false;
	
	/**
	 * 是否显示更多
	 * */
	public boolean moreDetail =false;
	
	/**
	 * This field and the two below are not columns either; records read from the table get 0 or
	 * null for them.
	 */
	public int imageResource;
	public Boolean isAttention;
	public String NAME;
	

	/**
	 * ORMLite needs a no-argument constructor: it creates an empty instance and then fills in the
	 * columns when reading rows.
	 */
	public PublicAccount(){
		
	}

	/***
	 * 
	 * @param appId 公共微信号id
	 * @param appName 公共微信号名称
	 * @param type 公共微信号类型
	 * @param sort 公共微信号排序字段
	 * @param qp 全拼
	 * @param initialWord 起排序首字
	 * @param disableChat 是否禁用聊天
	 * @param funcDesc 微信号描述
	 * @param headImg 微信头像
	 * @param subscribeStatus 微信订阅状态1有，0没有
	 * @param isRecommend 是否推荐 1推荐，0不推荐
	 * @param appType 公共微信号对应的分组
	 * @param isReceive 是否接收1接收，0不接收
	 */
	public PublicAccount(String appId, String appName, String type, String sort,
			String qp,String disableChat,String initialWord, String funcDesc, String headImg, String subscribeStatus,
			String isRecommend,String  isHome,String  isReceive, String otherInfo,String appType, String isBanner,String bannerPic) {
		super();
		// Arguments follow the declaration order, where isHome comes before isReceive and
		// otherInfo before appType. All of these are Strings, so swapped arguments still compile.
		// indexUrl, badge and userSort keep their defaults.
		this.appId = appId;
		this.appName = appName;
		this.type = type;
		this.sort = sort;
		this.qp = qp;
		this.disableChat = disableChat;
		this.initialWord = initialWord;
		this.funcDesc = funcDesc;
		this.headImg = headImg;
		this.subscribeStatus = subscribeStatus;
		this.isRecommend = isRecommend;
		this.isReceive = isReceive;
		this.isHome = isHome;
		this.appType = appType;
		this.isBanner = isBanner;
		this.bannerPic = bannerPic;
		this.otherInfo = otherInfo;
	}
	/**
	 * 
	 * @param appId 公共微信号id
	 * @param appName 公共微信号名称
	 * @param type 公共微信号类型
	 * @param sort 公共微信号排序字段
	 * @param qp 全拼
	 * @param initialWord 起排序首字
	 * @param disableChat 是否禁用聊天
	 * @param funcDesc 微信号描述
	 * @param headImg 微信头像
	 * @param subscribeStatus 微信订阅状态1有，0没有
	 * @param isRecommend 是否推荐 1推荐，0不推荐
	 * @param appType 公共微信号对应的分组
	 * @param isReceive 是否接收1接收，0不接收
	 * @param badge 角标数
	 */
	public PublicAccount(String appId, String appName, String type, String sort,
			String qp,String disableChat,String initialWord, String funcDesc, String headImg, String subscribeStatus,
			String isRecommend,String  isHome,String  isReceive, String otherInfo,String appType, String isBanner,String bannerPic,int badge) {

		// Same assignments as the constructor above plus badge; indexUrl and userSort still keep
		// their defaults.
		this.appId = appId;
		this.appName = appName;
		this.type = type;
		this.sort = sort;
		this.qp = qp;
		this.disableChat = disableChat;
		this.initialWord = initialWord;
		this.funcDesc = funcDesc;
		this.headImg = headImg;
		this.subscribeStatus = subscribeStatus;
		this.isRecommend = isRecommend;
		this.isReceive = isReceive;
		this.isHome = isHome;
		this.appType = appType;
		this.isBanner = isBanner;
		this.bannerPic = bannerPic;
		this.otherInfo = otherInfo;
		this.badge = badge;
	}
	
	public PublicAccount(Map<String,Object> PaData){
		// Works on a copy so the key removals below leave the caller's map unchanged.
		Map<String,Object> PaDate = new HashMap<String,Object>(PaData);
		appId = StringUtil.Object2String(PaDate.get("appId"));
		appName =StringUtil.Object2String(PaDate.get("appName"));
		type = StringUtil.Object2String(PaDate.get("type"));
		sort = StringUtil.Object2String(PaDate.get("sort"));
		qp =StringUtil.Object2String(PaDate.get("qp"));
		disableChat = StringUtil.Object2String(PaDate.get("disableChat"));
		initialWord = StringUtil.Object2String(PaDate.get("initialWord"));
		funcDesc =StringUtil.Object2String(PaDate.get("funcDesc"));
		headImg = StringUtil.Object2String(PaDate.get("headImg"));
		subscribeStatus = StringUtil.Object2String(PaDate.get("subscribeStatus"));
		isRecommend = StringUtil.Object2String(PaDate.get("isRecommend"));
		isReceive =StringUtil.Object2String(PaDate.get("isReceive"));
		isHome = StringUtil.Object2String(PaDate.get("isHome"));
		appType = StringUtil.Object2String(PaDate.get("appType"));
		isBanner =StringUtil.Object2String(PaDate.get("isBanner"));
		bannerPic = StringUtil.Object2String(PaDate.get("bannerPic"));
		indexUrl = StringUtil.Object2String(PaDate.get("indexUrl"));
		// A missing or null badge gives 0; otherwise its string form is parsed as an integer, so
		// text such as "2.5" throws NumberFormatException out of the constructor.
		badge = PaDate.get("badge")!=null?Integer.parseInt(StringUtil.Object2String(PaDate.get("badge"))):0;
		try {
			// Parsed as a float and then cast, so "12.0" becomes 12; if parsing throws
			// NumberFormatException, the stack trace is printed and userSort stays 0.
			userSort = (int) Float.parseFloat(StringUtil.Object2Int(PaDate.get("userSort")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Every key read above is removed except indexUrl, so whatever remains, including
		// indexUrl, goes into the JSON in otherInfo.
		PaDate.remove("appId");
		PaDate.remove("appName");
		PaDate.remove("type");
		PaDate.remove("sort");
		PaDate.remove("qp");
		PaDate.remove("disableChat");
		PaDate.remove("initialWord");
		PaDate.remove("funcDesc");
		PaDate.remove("headImg");
		PaDate.remove("subscribeStatus");
		PaDate.remove("isRecommend");
		PaDate.remove("isReceive");
		PaDate.remove("isHome");
		PaDate.remove("appType");
		PaDate.remove("isBanner");
		PaDate.remove("bannerPic");
		PaDate.remove("userSort");
		PaDate.remove("badge");
		// Uses the inherited gson instance; a map that held only the removed keys gives "{}".
		otherInfo = gson.toJson(PaDate);
		
	}
	
	public int getBadge() {
		return badge;
	}
	public void setBadge(int badge) {
		this.badge = badge;
	}
	/**
	 * Overload of the String setter that stores "1" for true and "0" for false, the values the
	 * boolean getter tests.
	 */
	public void setSubscribeStatus(boolean subscribeStatus) {
		this.subscribeStatus = subscribeStatus?"1":"0";
	}
	public boolean isSubscribeStatus(){
		// Only the exact text "1" counts as true, so "0" or "true" both give false; the field is
		// dereferenced directly, as in isRecommend, isHome and isBanner.
		return subscribeStatus.equals("1");
	}
	public boolean isRecommend(){
		return isRecommend.equals("1");
	}
	public boolean isHome(){
		return isHome.equals("1");
	}
	public boolean isBanner(){
		return isBanner.equals("1");
	}
	public  void setIsReceive(boolean isReceive){
		this.isReceive = isReceive?"1":"0";
		}
	public boolean isReceive(){
		// Unlike the other flag getters, this one returns false for a null field instead of
		// dereferencing it.
		if(isReceive == null) return false;
		return isReceive.equals("1") ;
	}
	
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String  getAppType() {
		return appType;
	}
	public void setAppType(String appType) {
		this.appType = appType;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public String getQp() {
		return qp;
	}
	public void setQp(String qp) {
		this.qp = qp;
	}
	public String getInitialWord() {
		return initialWord;
	}
	public void setInitialWord(String initialWord) {
		this.initialWord = initialWord;
	}
	public String getFuncDesc() {
		return funcDesc;
	}
	public void setFuncDesc(String funcDesc) {
		this.funcDesc = funcDesc;
	}
	public String getHeadImg() {
		return headImg;
	}
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}
	public String getSubscribeStatus() {
		return subscribeStatus;
	}
	/**
	 * Stores the text unchanged; isSubscribeStatus reads it as true only when it is "1".
	 */
	public void setSubscribeStatus(String subscribeStatus) {
		this.subscribeStatus = subscribeStatus;
	}
	public String getIsRecommend() {
		return isRecommend;
	}
	public void setIsRecommend(String isRecommend) {
		this.isRecommend = isRecommend;
	}
	public String getIsReceive() {
		return isReceive;
	}
	public void setIsReceive(String isReceive) {
		this.isReceive = isReceive;
	}
	public String getIsHome() {
		return isHome;
	}
	public void setIsHome(String isHome) {
		this.isHome = isHome;
	}

	public String getDisableChat() {
		return disableChat;
	}
	public void setDisableChat(String disableChat) {
		this.disableChat = disableChat;
	}
	public String getIsBanner() {
		return isBanner;
	}
	public void setIsBanner(String isBanner) {
		this.isBanner = isBanner;
	}
	public String getBannerPic() {
		return bannerPic;
	}
	public void setBannerPic(String bannerPic) {
		this.bannerPic = bannerPic;
	}

	public Boolean getIsAttention() {
		return isAttention;
	}
	public void setIsAttention(Boolean isAttention) {
		this.isAttention = isAttention;
	}

	public int getUserSort() {
		return userSort;
	}
	public void setUserSort(int userSort) {
		this.userSort = userSort;
	}

	public boolean isMyItem() {
		return isMyItem;
	}

	public void setMyItem(boolean isMyItem) {
		this.isMyItem = isMyItem;
	}

	public int getImageResource() {
		return imageResource;
	}
	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}
	
	
}
