/*
 * Defines the client-service calls and the data objects they carry. Gson serializes each request
 * class, its own public fields plus sessionID, as the POST body. By default the URL is the service
 * base plus the class's simple name, and a few classes override it. A call runs as follows: a
 * static create fills the fields, sendRequest posts the body and parses the reply into response,
 * and the caller reads response after a true result. The object classes mirror the wire format, so
 * their field names are the JSON keys.
 */
package com.caltaren.app.api.json;

import com.caltaren.app.TVApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClientService extends JsonService {
	public static class GetApps extends BaseClientServiceRequestObject<String> {

		@Override
		public boolean sendRequest() {
			// Without a sessionID no request is sent and false comes back; a null parsed body also
			// counts as failure.
			return sessionID != null && sendRequest(String.class) && response != null;
		}
	}

	public static class Login extends BaseClientServiceRequestObject<ClientAppSettings> {

		/**
		 * Serialized as the cc object, carrying credentials and app settings together.
		 */
		public ClientAppSettings cc;

		public static Login create(String userLogin, String password,
								   String macAddress,
								   String appName, List<KeyValue> settings) {
			// The same login and password fill both the user and the system credential pairs, and
			// siteID keeps its default of 0.
			final Login login = new Login();
			login.cc = new ClientAppSettings();
			login.cc.appSettings = new AppSettings();
			login.cc.appSettings.appName = appName;
			login.cc.appSettings.settings = settings;
			login.cc.clientCredentials = new AccessCredentials();
			login.cc.clientCredentials.UserLogin = userLogin;
			login.cc.clientCredentials.UserPassword = password;
			login.cc.clientCredentials.UserSystemID = userLogin;
			login.cc.clientCredentials.UserSystemPassword = password;
			login.cc.clientCredentials.StbMacAddress = macAddress;
			return login;
		}

		@Override
		public String getUrl() {
			return BASE_SERVICE_PATH.replaceFirst("http://", "https://") +
					"Handlers/ClientService.ashx/json/Login";
		}

		@Override
		public boolean sendRequest() {
			// Success needs a parsed reply carrying a non-empty sessionID; missing credentials or
			// an empty id count as failure even when the HTTP call worked.
			return sendRequest(ClientAppSettings.class)
					&& response != null
					&& response.clientCredentials != null
					&& response.clientCredentials.sessionID != null
					&& response.clientCredentials.sessionID.length() != 0;
		}
	}

	public static class ClientLogout extends BaseClientServiceRequestObject<Boolean> {

		public ClientAppSettings cc;

		public static ClientLogout create(final String sessionID) {
			final ClientLogout logout = new ClientLogout();
			logout.cc = new ClientAppSettings();
			logout.cc.clientCredentials = new AccessCredentials();
			logout.cc.clientCredentials.sessionID = sessionID;
			// The device id from TVApp fills the MAC field, alongside the session being ended.
			logout.cc.clientCredentials.StbMacAddress = TVApp.deviceId;
			return logout;
		}

		@Override
		public boolean sendRequest() {
			// Returns true whenever the reply parses, whatever Boolean the server sent; callers
			// read response for the value.
			return sendRequest(Boolean.class);
		}
	}

	public static class GetSettings extends BaseClientServiceRequestObject<ClientSettings> {

		public static GetSettings create(String sessionID) {
			final GetSettings request = new GetSettings();
			request.sessionID = sessionID;
			return request;
		}

		@Override
		public boolean sendRequest() {
			return sendRequest(ClientSettings.class) && response != null;
		}
	}

	public static class ClientResources extends BaseClientServiceRequestObject<String> {

		public static final String RENT_TERMS = "movie_rent_terms";

		public String resourceCode;

		public static ClientResources create(final String sessionID, final String code) {
			final ClientResources clientResources = new ClientResources();
			clientResources.sessionID = sessionID;
			clientResources.resourceCode = code;
			return clientResources;
		}

		@Override
		public boolean sendRequest() {
			// Success only means the body parsed, so response may still be null.
			return sendRequest(String.class);
		}
	}

	public static class RedeemScratchCode extends BaseClientServiceRequestObject<OperationResult> {

		public String scratchCode;

		public static RedeemScratchCode create(final String sessionID, final String scratchCode) {
			final RedeemScratchCode response = new RedeemScratchCode();
			response.sessionID = sessionID;
			response.scratchCode = scratchCode;
			return response;
		}

		@Override
		public boolean sendRequest() {
			return sendRequest(OperationResult.class);
		}
	}

	public static class SetSettings extends BaseClientServiceRequestObject<Boolean> {

		public ClientSettings cs;

		public static SetSettings create(final String sessionID, final StreamQualityPreset quality) {
			final SetSettings request = new SetSettings();
			request.sessionID = sessionID;
			request.cs = new ClientSettings();
			request.cs.streamPreference = new MediaService.StreamSettings();
			// Only the quality preset is set. The other ClientSettings fields stay null, and Gson
			// built without serializeNulls leaves them out of the body.
			request.cs.streamPreference.qualityPreset = quality.getValue();
			return request;
		}

		@Override
		public boolean sendRequest() {
			return sendRequest(Boolean.class) && response != null;
		}
	}

	public static class GetMessages extends BaseClientServiceRequestObject<ClientMessage[]> {

		@Override
		public boolean sendRequest() {
			// No create helper exists here or in SetMessagesRead, so callers set sessionID
			// directly before sending.
			return sendRequest(ClientMessage[].class);
		}
	}

	public static class SetMessagesRead extends BaseClientServiceRequestObject<Boolean> {

		/**
		 * Ids of the messages to mark, sent as a JSON array.
		 */
		public int[] messageIDs;

		@Override
		public boolean sendRequest() {
			return sendRequest(Boolean.class);
		}
	}

	public static class CheckOut extends BaseClientServiceRequestObject<KeyValue[]> {

		public Cart cart;

		/**
		 * Builds a single-item cart charged to the profile id passed as lct; no card fields are
		 * set.
		 */
		public static CheckOut create(final String sessionID, ProtoItem item, int lct) {
			final CartItem cartItem = createItem(item);
			final CheckOut checkOut = new CheckOut();
			checkOut.sessionID = sessionID;
			checkOut.cart = new Cart();
			checkOut.cart.profileID = lct;
			checkOut.cart.m_items = new ArrayList<CartItem>();
			checkOut.cart.m_items.add(cartItem);
			return checkOut;
		}

		/**
		 * Builds a single-item cart paid by card; profileID stays 0.
		 */
		public static CheckOut create(final String sessionID,
									  ProtoItem item,
									  int cvc,
									  String cardNumber,
									  String expiryDate) {
			final CartItem cartItem = createItem(item);
			final CheckOut checkOut = new CheckOut();
			checkOut.sessionID = sessionID;
			checkOut.cart = new Cart();
			checkOut.cart.ccCVV = cvc;
			checkOut.cart.ccNum = cardNumber;
			checkOut.cart.ccExpDate = expiryDate;
			checkOut.cart.m_items = new ArrayList<CartItem>();
			checkOut.cart.m_items.add(cartItem);
			return checkOut;
		}

		/**
		 * The cart has no items: m_items stays null and Gson omits it.
		 */
		public static CheckOut createEmpty(final String sessionID) {
			final CheckOut checkOut = new CheckOut();
			checkOut.sessionID = sessionID;
			checkOut.cart = new Cart();
			return checkOut;
		}

		private static CartItem createItem(ProtoItem item) {
			final CartItem cartItem = new CartItem();
			cartItem.itemID = item.id;
			cartItem.itemType = item.contentType;
			// Each cart line is one unit of the item, typed by its contentType.
			cartItem.qty = 1;
			return cartItem;
		}

		@Override
		public boolean sendRequest() {
			// Success needs a parsed array; an empty array still counts as success.
			return sendRequest(KeyValue[].class) && response != null;
		}
	}

	public static class RegisterClient extends BaseClientServiceRequestObject<RegisterResult> {

		public ClientAppSettings cc;
		public RegisterInfo info;

		public static RegisterClient create(String session) {
			final RegisterClient client = new RegisterClient();
			client.cc = new ClientAppSettings();
			client.cc.clientCredentials = new AccessCredentials();
			client.cc.clientCredentials.sessionID = session;
			client.info = new RegisterInfo();
			// The registration type is fixed to RequestAdultPIN, and the session travels inside cc
			// rather than in the top-level sessionID.
			client.info.RegisterInfoType = RegisterInfoType.RequestAdultPIN.getValue();
			return client;
		}

		@Override
		public boolean sendRequest() {
			return sendRequest(RegisterResult.class);
		}
	}

	public static class GetDevices extends BaseClientServiceRequestObject<ClientDevice[]> {

		/**
		 * GetDevices uses its own host instead of the shared client-service base.
		 */
		protected static final String CLIENT_SERVICE_URL = "https://media.tvservice.example/dev/JsonClientService.svc/json/";

		public static GetDevices create(final String sessionID) {
			final GetDevices request = new GetDevices();
			request.sessionID = sessionID;
			return request;
		}

		@Override
		protected String getUrl() { //not the same in other services!
			// Uses GetDevices.class rather than getClass(), so a subclass would still post to
			// .../GetDevices; the simple name of this nested class has no $, so it is appended as
			// is.
			final String name = GetDevices.class.getSimpleName();
			return CLIENT_SERVICE_URL + (name.contains("$") ? name.substring(name.indexOf("$") + 1) : name);
		}

		@Override
		public boolean sendRequest() {
			return sendRequest(ClientDevice[].class);
		}
	}

	public static class SetDeviceProperty extends BaseClientServiceRequestObject<String> {

		/**
		 * create always uses this key, so every request built that way sets the box alias.
		 */
		private static final String BOX_ALIAS = "box.alias";

		public String appName;
		public String key;
		public String macAddress;
		public String value;

		public static SetDeviceProperty create(final String macAddress, final String value) {
			// No sessionID is set; the device is identified by its MAC address alone.
			final SetDeviceProperty request = new SetDeviceProperty();
			request.appName = "YOUR_APP_NAME";
			request.macAddress = macAddress;
			request.key = BOX_ALIAS;
			request.value = value;
			return request;
		}

		@Override
		public boolean sendRequest() {
			return sendRequest(String.class);
		}

		@Override
		protected String getUrl() { //not the same in other services!
			// Fixed endpoint, independent of BASE_SERVICE_PATH.
			return "http://node-02.tvservice.example/JsonClientService.svc/json/SetDeviceProperty";
		}
	}

	public static class PreparePurchase extends BaseClientServiceRequestObject<KeyValue[]> {

		/**
		 * The whole item is serialized into the body with all its fields.
		 */
		public ProtoItem item;

		public static PreparePurchase create(String sessionID, ProtoItem item) {
			final PreparePurchase preparePurchase = new PreparePurchase();
			preparePurchase.sessionID = sessionID;
			preparePurchase.item = item;
			return preparePurchase;
		}

		@Override
		protected String getUrl() { //not the same in other services!
			return BASE_SERVICE_PATH.replaceFirst("http://", "https://") +
					"/Handlers/ClientService.ashx/json/PreparePurchase";
		}

		@Override
		public boolean sendRequest() {
			// Unlike CheckOut, an empty array counts as failure here.
			return sendRequest(KeyValue[].class) && response != null && response.length > 0;
		}
	}

	// ================ OBJECTS ===================================================================
	public static class AppSettings extends JsonApiObject {
		/**
		 * Login.create fills appName and settings; siteID is not set there.
		 */
		public String appName;
		public int siteID;
		public List<KeyValue> settings;
	}

	public static class AccessCredentials extends JsonApiObject {
		public String sessionID;
		public String clientIP;
		public String StbMacAddress;
		public String LoginCountry;
		public String UserLogin;
		public String UserPassword;
		public String UserSystemID;
		public String UserSystemPassword;
		public KeyValue settings[];
	}

	public static class ClientAppSettings extends JsonApiObject {
		public AccessCredentials clientCredentials;
		public AppSettings appSettings;
	}

	public static class ClientInfo extends JsonApiObject {
		public String firstName;
		public String lastName;
		public String email;
		public String zip;
		public String phone;
		public String appt;
		public String address1;
		public String address2;
		public String city;
		public State state;
		public Country country;
		public String notes;
	}

	public static class Country extends JsonApiObject {
		public int id;
		public String code;
		public String name;
		public int[] regions;
	}

	public static class State extends JsonApiObject {
		public int id;
		public String code;
		public String name;
		public int countryID;
	}

	public static class ClientSettings extends JsonApiObject {
		public String language;
		public String timeZoneName;
		/**
		 * Boxed so that a missing value parses as null rather than false.
		 */
		public Boolean adultEnabled;
		public PlayerType playerType;
		public ClientSubscriptionService[] clientServices;
		public KeyValue[] settings;
		/**
		 * Carries the quality preset that SetSettings sends.
		 */
		public MediaService.StreamSettings streamPreference;
	}

	public static class PlayerType extends JsonApiObject {
		public int id;
		public String name;
		public String code;
	}

	public static class ClientSubscriptionService extends JsonApiObject {
		public int serviceStatus;
		public int serviceContentType;
	}

	public static class BalancingArea extends JsonApiObject {
		public int id;
		public String name;
	}

	public static class DeliveryNetwork extends JsonApiObject {
		public int id;
		public String name;
	}

	public static class ClientPackage extends JsonApiObject {
		public int id;
		public String name;
		public int[] packageType;
		/**
		 * Date fields parse through the NetDateTimeAdapter registered in getGson.
		 */
		public Date startUsage;
		public Date endUsage;
		public Date expires;
		public boolean isActive;
		public int period;
		public int frequency;
		public int currency;
		public int price;
		public boolean isFree;
	}

	public static class ChannelOrder extends JsonApiObject {
		public ChannelPosition[] channelPositions;
	}

	public static class ChannelPosition extends JsonApiObject {
		public ContentService.Channel channel;
		public int order;
		public boolean visible;
		public boolean updated;
	}

	public static class ContentItem extends ProtoItem {
		/**
		 * As a ProtoItem it carries the id and contentType that CheckOut and PreparePurchase send.
		 */
		public int containerID;
		public String name;
		public String description;
		public int episodeNum;
		public double rating;
		public int[] contentGenres;
		public int[] suggestedItems;
		public int advisory;
		public int[] children;
		public int status;
		public boolean bookmarked;
		public int[] availableFormats;
		public int imageCount;
		public boolean isContainer;
		public Date item_date;
	}

	public static class RemoteControlKey extends JsonApiObject {
		public String action;
		public String keyRC1;
		public String modifierKeyRC1;
		public String keyRC2;
		public String modifierKeyRC2;
		public String keyRC3;
		public String modifierKeyRC3;
	}

	public static class RcKeyMap extends JsonApiObject {
		public RemoteControlKey[] actions;
	}

	public static class RegisterInfo extends JsonApiObject {
		/**
		 * Holds a RegisterInfoType value as an int, e.g. RequestAdultPIN from
		 * RegisterClient.create.
		 */
		public int RegisterInfoType;
		public String DeviceName;
		public String EMail;
		public String PIN;
		public ClientInfo Info;
		public String DeviceID;
		public String PhoneNumber;
	}

	public static class RegisterResult extends JsonApiObject {
		/**
		 * Capitalized to match the server's JSON keys, since Gson maps fields by name.
		 */
		public boolean Result;
		public String Description;
	}

	public static class OperationResult extends JsonApiObject {
		public boolean Result;
		public String Description;
	}

	public static class CartItem extends JsonApiObject {
		public int itemID;
		public int itemType;
		public int qty;
		public Date expDate;
		public boolean allEpisodes;
		public double price;
	}

	public static class Cart extends JsonApiObject {
		public String ccNum;
		public String ccExpDate;
		public int ccCVV;
		public int profileID;
		/**
		 * The name keeps the server's key; it is null for carts from createEmpty.
		 */
		public List<CartItem> m_items;
	}

	public static class ClientMessage extends JsonApiObject {
		public int id;
		public Date sent;
		public Date expires;
		public String subject;
		public String body;
		public boolean isRead;
	}

	public static class ClientDevice {
		/**
		 * Not a JsonApiObject, so toString is not JSON, but Gson still fills it from GetDevices
		 * replies.
		 */
		public String alias;
		public String localIP;
		public String macAddress;
	}

	public static abstract class BaseClientServiceRequestObject<T> extends BaseRequestObject<T> {
		/**
		 * Built once from BASE_SERVICE_PATH when the class loads.
		 */
		protected static final String CLIENT_SERVICE_URL = BASE_SERVICE_PATH + "JsonClientService.svc/json/";

		protected String getUrl() {
			final String name = getClass().getSimpleName();
			final String queryMethod;
			// getSimpleName of a nested class such as ClientService.GetSettings gives GetSettings,
			// so the URL ends in JsonClientService.svc/json/GetSettings; the $ branch trims an
			// outer-class prefix from names that carry one.
			queryMethod = name.contains("$") ? name.substring(name.indexOf("$") + 1) : name;
			return CLIENT_SERVICE_URL + queryMethod;
		}
	}
}
