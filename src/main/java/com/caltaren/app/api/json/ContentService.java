/*
 * Builds typed request objects for a JSON content service and defines the data types those
 * requests send and receive. Each request class extends BaseContentServiceRequestObject, which
 * turns the runtime class name into the endpoint URL. Static create factories fill sessionID and a
 * request body. sendRequest passes the expected response class to the inherited sendRequest and
 * then adds null checks on the deserialized response. Callers build a request, call sendRequest
 * and then read response; some overrides also pass the returned items to
 * BookmarkUtils.checkBookmarks with the AppCache instance.
 */
package com.caltaren.app.api.json;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.caltaren.app.utils.BookmarkUtils;
import com.caltaren.app.utils.TimeUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Used only as a container for nested types; it declares no state or methods of its own.
 */
public class ContentService extends JsonService {

    /**
     * Base of every content request here. T is the type the inherited sendRequest deserializes
     * into response, so each subclass passes the matching Class to it.
     */
    public abstract static class BaseContentServiceRequestObject<T> extends BaseRequestObject<T> {

        /**
         * Endpoint prefix that every request name is appended to, so a subclass's Java name
         * becomes its path segment.
         */
        public static final String CONTENT_SERVICE_URL = BASE_SERVICE_PATH + "JsonContentService.svc/json/";

        @Override
        public String getUrl() {
            // The URL comes from the runtime class name, so renaming a subclass changes the
            // endpoint it calls; for example GetClientChannels yields CONTENT_SERVICE_URL +
            // "GetClientChannels".
            String className = getClass().getSimpleName();

            // strip an outer class prefix, if any
            if (className.contains("$")) {
                // Keeps only the text after the first '$', so "A$B" becomes "B".
                className = className.substring(className.indexOf("$")+1);
            }

            return CONTENT_SERVICE_URL + className;
        }
    }

//**********************************************************************************************************************
//**********************************************************************************************************************
//**********************************************************************************************************************

    public static class Channels extends ContentRequest {

        /**
         * Channel list returned by GetAppChannels and GetClientChannels; its paging field is
         * inherited from ContentRequest, and GetClientChannels requires it to be non-null.
         */
        public Channel[] items;
    }

    /**
     * Common shape shared by request bodies and by several responses: a content type code, paging
     * and an optional filter. Fields a factory does not set stay at their defaults.
     */
    public static class ContentRequest extends JsonApiObject {

        public int type;
        public ItemPaging paging;
        public ContentFilter filter;
    }

    /**
     * Optional query filter. Most fields use wrapper types (Boolean, Integer), so an option left
     * unset stays null instead of becoming false or 0.
     */
    public static class ContentFilter extends JsonApiObject {

        public Boolean showItems;
        public Boolean DontFetchDetails;
        public Boolean availableOnly;

        public Boolean favoritesOnly;
        public String orderBy;
        public String packageIDList;
        public ContentGenre contentGenre;
        public Date date;
        public Date dateTill;
        public Boolean IsContainerSearch;
        public String keyWord;
        public Integer contentType;
        public Boolean visibleOnly;
        public Integer studioID;
    }

    /**
     * Genre record; in outgoing requests the factories here fill only id and genreType.
     */
    public static class ContentGenre extends JsonApiObject {

        public long id;

        public String name;

        public String code;

        public int advisory;

        public int itemCount;

        public int genreType;

        public Integer vodType;

        public long parentID;

        public List<Long> childrenIDs;


        /**
         * Returns false for both a null and an empty childrenIDs list, so callers need no separate
         * null check.
         */
        public boolean hasChildren() {
            return childrenIDs != null && childrenIDs.size() > 0;
        }

        /**
         * Negative ids kept apart from real genre ids. The on-demand factory below attaches a
         * genre filter only when the id is above zero, so none of these values reaches the server
         * as a genre from there.
         */
        public static final int ON_DEMAND_REQUEST_ID_FAV = -1;
        public static final int ON_DEMAND_REQUEST_ID_NEWEST = -2;
        public static final int ON_DEMAND_REQUEST_ID_TOP100 = -3;
        public static final int ON_DEMAND_REQUEST_ID_BY_WEEK= -4;
        public static final int ON_DEMAND_REQUEST_ID_TODAY= -5;
        public static final int ON_DEMAND_REQUEST_ID_YESTERDAY = -6;
        public static final int ON_DEMAND_REQUEST_ID_2_DAYS_AGO = -7;
        public static final int ON_DEMAND_REQUEST_ID_3_DAYS_AGO = -8;
        public static final int ON_DEMAND_REQUEST_ID_4_DAYS_AGO = -9;
        public static final int ON_DEMAND_REQUEST_ID_5_DAYS_AGO = -10;
        public static final int ON_DEMAND_REQUEST_ID_6_DAYS_AGO = -11;
        public static final int ON_DEMAND_REQUEST_ID_7_DAYS_AGO = -12;
    }

    /**
     * Adds a request type and a VOD type to the base request. requestType is a nullable Integer,
     * while vodType is a primitive and goes out as 0 unless a factory sets it.
     */
    public static class OnDemandRequest extends ContentRequest {

         //uses to discern service requests
        public Integer requestType;
        public int vodType;
    }

    /**
     * Adds zone, channel and window fields used by the GetClientProgramGuide factories; most are
     * wrappers that stay null unless a factory fills them, while json starts at 1 on every
     * instance.
     */
    public static class ProgramGuideRequest extends OnDemandRequest {

        public Integer watchingZoneUTCOffset;
        public String watchingZone;
        public Integer streamZoneUTCOffset;
        public String streamZone;
        public Integer itemCountBefore;
        public Integer itemCountAfter;
        public Integer json = 1;
        public Integer channelID;
        public List<Integer> channelFilter;
    }

    /**
     * Asks for items related to the item with this id; the series factories fill relatedType from
     * RelatedType.children.
     */
    public static class RelatedRequest extends ContentRequest {

        public int id;
        public int relatedType;
    }

//**********************************************************************************************************************
//**********************************************************************************************************************
//**********************************************************************************************************************

    public static class GetAppChannels extends BaseContentServiceRequestObject<Channels> {

        public int siteID;
        public String sLang;
        public String appName;
        public ContentRequest request;


        /**
         * App-level channel request without a session: sessionID is explicitly null and site,
         * language and app name identify the caller. Paging asks for page 1 with 9999 items, sized
         * to return the list in one page.
         */
        public static GetAppChannels create(int type, int siteID, String sLang, String appName ) {
            GetAppChannels service = new GetAppChannels();
            service.sessionID = null;
            service.siteID = siteID;
            service.sLang = sLang;
            service.appName = appName;
            service.request = new ContentRequest();
            service.request.type = type;
            service.request.paging = new ItemPaging();
            service.request.paging.pageNumber = 1;
            service.request.paging.itemsOnPage = 9999;
            return service;
        }

        @Override
        public String getUrl() {
            return super.getUrl();
        }

        @Override
        public boolean sendRequest() {
            return sendRequest(Channels.class);
        }
    }
//**********************************************************************************************************************
//**********************************************************************************************************************
//**********************************************************************************************************************

    public static class GetClientChannels extends BaseContentServiceRequestObject<Channels> {

        public ContentRequest request;


        /**
         * Session-based channel request with caller-chosen paging; type becomes the content type
         * code of the body.
         */
        public static GetClientChannels create(String sessionID, int type, int pageNumber, int itemsOnPage) {
            GetClientChannels service = new GetClientChannels();
            service.sessionID = sessionID;
            service.request = new ContentRequest();
            service.request.type = type;
            service.request.paging = new ItemPaging();
            service.request.paging.pageNumber = pageNumber;
            service.request.paging.itemsOnPage = itemsOnPage;
            return service;
        }

        /**
         * Convenience overload that asks for page 1 with 1000 items per page.
         */
        public static GetClientChannels create(String sessionID, int type) {
            return create(sessionID, type, 1, 1000);
        }

        @Override
        public boolean sendRequest() {
            boolean res = super.sendRequest(Channels.class);
            // A reply missing items or paging counts as failure even when the call itself returned
            // true.
            res = res && (response != null) && (response.items != null) && (response.paging != null);
            return res;
        }
    }

//*******************************************************************************************
//***************************************************************************************************************************************************************
//***************************************************************************************************************************************************************************************************************************

    public static class ProgramGuide extends ContentRequest {

        /**
         * Program guide response; it reuses ContentRequest for type, paging and filter and adds
         * the items list that the guide sendRequest checks rely on.
         */
        public int SiteID;
        public String CountryCode;
        public List<ProgramGuideItem> items;


        /**
         * Collects item ids in list order. items must be non-null, since both the initial capacity
         * and the loop read it; an empty list gives an empty result.
         */
        public List<Integer> getItemIds() {
            List<Integer> res = new ArrayList<Integer>(items.size());
            for(ProgramGuideItem item : items) {
                res.add(item.id);
            }
            return res;
        }
    }

    /**
     * Guide entry built on OnDemandItem, adding schedule arrays and the most recent air time.
     */
    public static class ProgramGuideItem extends OnDemandItem {

        public static final int NOTHING_TO_SHOW = -3;
        public static final int DAY_BEFORE_FIELD = -1;
        public static final int DAY_AFTER_FIELD = -2;

        public int[] showing;
        public Schedule recentAirTime;
        /**
         * Maps the JSON key "Watched" onto this lowercase field through Gson.
         */
        @SerializedName("Watched")
        public boolean watched;
        public int[] schedules;
    }

    /**
     * Response of the on-demand requests; each of their sendRequest methods checks items for null,
     * and GetClientOnDemandContent then passes them to bookmark checking.
     */
    public static class OnDemandContent extends ContentRequest {

        public int requestType;
        public List<OnDemandItem> items;
    }

    public static class ContentGenres extends JsonApiObject {

        /**
         * Linear scan that returns the first genre whose long id equals the given int. A null
         * list, null entries or no match all end in null, so callers must handle a null return.
         */
        public ContentGenre findGenreById(int id) {
            ContentGenre cg = null;
            if (genres != null) {
                for (ContentGenre g : genres) {
                    if (g != null && g.id == id) {
                        cg = g;
                        break;
                    }
                }
            }
            return cg;
        }

        public List<ContentGenre> genres;
    }

    public static class LiteItemContent extends JsonApiObject {

        public LiteItem[] items;
    }

    public static class OnDemandItem extends ContentItem {

        public int daysAvailable;
        public int startOffset;
        public boolean purchased;
        public float price;
        public int length;
        public int episodesCount;
        public String elementType;
        public long updatedTime;
        public boolean featured;


        /**
         * True only for a positive price that has not been bought: price 0 gives false, price 2.5
         * with purchased false gives true, and the same price with purchased true gives false.
         */
        public boolean needPay() {
            return (price > 0) && !purchased;
        }
    }

    /**
     * Pairs an item reference with a playback position; SetItemsWatchedPosition fills pos from a
     * bookmark's time.
     */
    public static class ProtoItemPos extends JsonApiObject {

        public ProtoItem item;

        public int pos;
    }

    public static class Channel extends ContentItem {

        public int accessNum;
        public int orderNum;
        public int arX;
        public int arY;
        public String archiveMode;
        public int[] channelGroups;
        public boolean readyForDvr;
        public boolean visible;
        public int originalLiveUtcOffset;
        public transient int sortId; //client-side sort order, not serialized
        /**
         * Also transient, so Gson neither reads nor writes it; it holds a client-side value next
         * to sortId.
         */
        public transient int appSortId;
    }

    public static class ChannelSet extends JsonApiObject {

        public int id;
        public int setId;
    }

    /**
     * Fields shared by channels and on-demand items; the int arrays hold id references to genres,
     * suggested items and children.
     */
    public static class ContentItem extends ProtoItem {

        public String name;
        public String description;
        public Date item_date;
        public int[] contentGenres;
        public boolean bookmarked;
        public int[] suggestedItems;
        public int[] children;
        public int advisory;
        public int status;
        public boolean isContainer;

        public double rating;
        public int imageCount;
        public int[] availableFormats;
        public int containerID;
        public int episodeNum;


        /**
         * Returns true for every advisory value except the one matching Advisory.R.
         */
        public boolean checkAdvisory() {
            return advisory != Advisory.R.getValue();
        }
    }

    /**
     * The field initializers give a deserialized schedule defined values when the JSON omits them:
     * the start time is the epoch (new Date(0L)), ids are 0 and flags are false.
     */
    public static class Schedule extends JsonApiObject {

        public Date startTime = new Date(0L);
        public int id = 0;
        public int channelID = 0;
        public boolean archived = false;
        public boolean playingNow = false;
        /**
         * Transient, so the linked channel is never part of the JSON and has to be attached on the
         * client.
         */
        public transient Channel channel;
    }

    public static class ProgramRole extends JsonApiObject {

        public String name;
        public int id;
    }

    public static class Contribution extends JsonApiObject {

        public Person contributor;
        public ProgramRole role;
    }

    public static class LiteItem extends ProtoItem {

        public String name;
    }

    public static class Person extends JsonApiObject {

        public String firstName;
        public String lastName;
        public int id;
        public Date birthday;
        public String about;
        public int imageCount;
    }

    public static class PersonActivity extends JsonApiObject {

        public ProtoItem artwork;
        public ProgramRole role;
    }

    public static class DateRange extends JsonApiObject {

        public Date MinDate;
        public Date MaxDate;
    }

    public static class VodGenreMap extends JsonApiObject {

        public int OldGenreID;
        public int ID;
        public int ParentID;
    }

    /**
     * Body for GetTVGrid; its factory sets the time window, details flag, zones and paging.
     */
    public static class TVGridRequest extends JsonApiObject {

        public Date fromTime;
        public Date tillTime;
        public boolean showDetails;
        public ItemPaging paging;
        public String streamZone;
        public String watchingZone;
    }

    public static class TVGrid extends JsonApiObject {

        public ItemPaging paging;
        public TVGridChannel[] grid;
    }

    public static class TVGridChannel extends JsonApiObject {

        public int id;
        public String name;
        public int accessNum;
        public int arX;
        public int arY;
        public int advisory;
        public TVGridProgram[] programs;
    }

    public static class TVGridProgram extends JsonApiObject {

        public int id;
        public String name;
        public String description;
        public int length;
        public Date startTime;
        public boolean recorded;
        public int imageCount;
    }

    /**
     * Requests built here set only itemsOnPage and pageNumber; totalItems and totalPages stay 0 on
     * outgoing requests.
     */
    public static class ItemPaging extends JsonApiObject {

        public int itemsOnPage;
        public int pageNumber;
        public int totalItems;
        public int totalPages;
    }

    public static class ItemProperties extends JsonApiObject {

        public int id;
        public List<KeyIValue> properties;
    }

//********************************************************************************************************************
//********************************************************************************************************************
//********************************************************************************************************************

    public static class GetClientContentGenres extends BaseContentServiceRequestObject<ContentGenres> {

        public int type; //ContentType


        /**
         * Sends only sessionID and the content type; the reply is the genre list for that type.
         */
        public static GetClientContentGenres create(String sessionID, int type) {
            GetClientContentGenres service = new GetClientContentGenres();
            service.sessionID = sessionID;
            service.type = type;
            return service;
        }

        @Override
        public boolean sendRequest() {
            // Success needs a non-null genres list, so after a true result findGenreById can be
            // called on response.
            boolean res = super.sendRequest(ContentGenres.class);
            res = res && (response != null) && (response.genres != null);
            return res;
        }
    }

//**********************************************************************************************************************
//**********************************************************************************************************************
//**********************************************************************************************************************
    public static class GetClientOnDemandContent extends BaseContentServiceRequestObject<OnDemandContent> {

        public GetClientOnDemandContent() {
        }

        /**
         * VOD listing request: type is fixed to VOD, requestType and orderBy come from the caller,
         * details are requested (DontFetchDetails false) and only available items are asked for.
         */
        public static GetClientOnDemandContent create(String sessionID, int requestType, String orderBy, int itemsOnPage, int pageNumber, int genreId) {
            GetClientOnDemandContent service = new GetClientOnDemandContent();
            service.sessionID = sessionID;
            service.request = new OnDemandRequest();

            service.request.paging = new ItemPaging();
            service.request.paging.itemsOnPage = itemsOnPage;
            service.request.paging.pageNumber = pageNumber;
            service.request.type = ContentType.VOD.getValue();
            service.request.requestType = requestType;

            service.request.filter = new ContentFilter();
            service.request.filter.DontFetchDetails = false;
            service.request.filter.availableOnly = true;
            service.request.filter.orderBy = orderBy;
            // A genre filter is added only for a positive id; 0 or a negative value means all
            // genres.
            if(genreId > 0) {
                service.request.filter.contentGenre = new ContentGenre();
                service.request.filter.contentGenre.id = genreId;
                service.request.filter.contentGenre.genreType = JsonService.ContentGenreType.VodGenreType.getValue();
            }

            return service;
        }

        // search by name within a VOD type
        public static GetClientOnDemandContent create(String sessionID, int itemsOnPage, int pageNumber, String keyWord, int vodType) {
            // Reuses the keyword factory and then adds vodType, which that factory leaves at 0.
            GetClientOnDemandContent service = create(sessionID, itemsOnPage, pageNumber, keyWord);
            service.request.vodType = vodType;
            return service;
        }

        // search by name
        public static GetClientOnDemandContent create(String sessionID, int itemsOnPage, int pageNumber, String keyWord) {
            // Keyword search: the filter carries only keyWord, so availableOnly and
            // DontFetchDetails stay null, and requestType is fixed to SearchByName.
            GetClientOnDemandContent service = new GetClientOnDemandContent();
            service.sessionID = sessionID;
            service.request = new OnDemandRequest();

            service.request.paging = new ItemPaging();
            service.request.paging.itemsOnPage = itemsOnPage;
            service.request.paging.pageNumber = pageNumber;

            service.request.filter = new ContentFilter();
            service.request.filter.keyWord = keyWord;

            service.request.type = ContentType.VOD.getValue();
            service.request.requestType = OnDemandRequestType.SearchByName.getValue();

            return service;
        }

        public OnDemandRequest request;

        @Override
        public boolean sendRequest() {
            boolean res = super.sendRequest(OnDemandContent.class);
            res = res && (response != null) && (response.items != null);

            // Bookmark flags are refreshed on any non-null items list even when the inherited call
            // returned false; the boolean result is computed separately above.
            if(response != null && response.items != null) {
                BookmarkUtils.checkBookmarks(AppCache.getInstance(), response.items);
            }
            return res;
        }
    }

    public static class GetFavOnDemandContent extends BaseContentServiceRequestObject<OnDemandContent> {

        public int type;
        public ItemPaging paging;

        /**
         * Favorites request that sends type and paging at the top level instead of inside a
         * ContentRequest body.
         */
        public static GetFavOnDemandContent create(String sessionID, int type, int itemsOnPage, int pageNumber) {
            GetFavOnDemandContent service = new GetFavOnDemandContent();
            service.sessionID = sessionID;
            service.type = type;
            service.paging = new ItemPaging();
            service.paging.itemsOnPage = itemsOnPage;
            service.paging.pageNumber = pageNumber;
            return service;
        }

        @Override
        public boolean sendRequest() {
            boolean res = super.sendRequest(OnDemandContent.class);
            res = res && (response != null) && (response.items != null);
            return res;
        }
    }

    public static class GetClientRelatedProgramGuide extends BaseContentServiceRequestObject<ProgramGuide> {

        /**
         * Children of an ArcPlus item, newest first by movie_date; the reply is read as a
         * ProgramGuide.
         */
        public static GetClientRelatedProgramGuide createArcPlusSeries(String sessionID, int itemId, int itemsOnPage, int pageNumber ) {
            GetClientRelatedProgramGuide service = new GetClientRelatedProgramGuide();
            service.sessionID = sessionID;
            service.request = new RelatedRequest();
            service.request.id = itemId;
            service.request.relatedType = RelatedType.children.getValue();
            service.request.type = ContentType.ArcPlus.getValue();
            service.request.filter = new ContentFilter();
            service.request.filter.orderBy = "movie_date DESC";
            service.request.paging = new ItemPaging();
            service.request.paging.itemsOnPage = itemsOnPage;
            service.request.paging.pageNumber = pageNumber;
            return service;
        }

        public RelatedRequest request;

        @Override
        public boolean sendRequest() {
            return super.sendRequest(ProgramGuide.class);
        }
    }

    public static class GetClientRelatedOnDemandContent extends BaseContentServiceRequestObject<ProgramGuide> {

        /**
         * Children of a VOD item in ascending movie_date order, so the oldest come first; the
         * reply is read as a ProgramGuide rather than OnDemandContent.
         */
        public static GetClientRelatedOnDemandContent createVODSeries(String sessionID, int itemId, int itemsOnPage, int pageNumber ) {
            GetClientRelatedOnDemandContent service = new GetClientRelatedOnDemandContent();
            service.sessionID = sessionID;
            service.request = new RelatedRequest();
            service.request.id = itemId;
            service.request.relatedType = RelatedType.children.getValue();
            service.request.type = ContentType.VOD.getValue();
            service.request.filter = new ContentFilter();
            service.request.filter.orderBy = "movie_date ASC";
            service.request.paging = new ItemPaging();
            service.request.paging.itemsOnPage = itemsOnPage;
            service.request.paging.pageNumber = pageNumber;
            return service;
        }

        public RelatedRequest request;

        @Override
        public boolean sendRequest() {
            return super.sendRequest(ProgramGuide.class);
        }
    }

    /**
     * Has no factory: a caller sets sessionID and vodRequest before sendRequest, which needs a
     * non-null items list to succeed.
     */
    public static class GetFavOnDemandContentFilter extends OnDemandContentRequest {

        public OnDemandRequest vodRequest;

        @Override
        public boolean sendRequest() {
            boolean res = super.sendRequest(OnDemandContent.class);
            res = res && (response != null) && (response.items != null);
            return res;
        }
    }
    public static class GetClientProgramGuide extends BaseContentServiceRequestObject<ProgramGuide> {

        public GetClientProgramGuide() {
        }

        /**
         * Channel guide for a time window: fromMs and tillMs become the filter dates and the zones
         * come from the caller, while neither paging nor requestType is set.
         */
        public static GetClientProgramGuide create(String sessionID, int contentType, int channelID, long fromMs, long tillMs, String watchingZone, String streamZone) {
            GetClientProgramGuide service = new GetClientProgramGuide();
            service.sessionID = sessionID;
            service.type = contentType;
            service.request = new ProgramGuideRequest();
            service.request.type = contentType;
            service.request.channelID = channelID;

            service.request.filter = new ContentFilter();
            service.request.filter.DontFetchDetails = false;
            service.request.filter.date = new Date(fromMs);
            service.request.filter.dateTill = new Date(tillMs);

            service.request.watchingZone = watchingZone;
            service.request.streamZone = streamZone;
            return service;
        }

        /**
         * ArcPlus guide search. A channelID below 0 skips the channel and both dates; a positive
         * fromMs or tillMs sets that bound alone, and only both together switch requestType from
         * AllItems to SearchByDateRange.
         */
        public static GetClientProgramGuide createTtkSearch(String sessionID, int channelID
                , long fromMs, long tillMs, int itemsOnPage, int pageNumber, String keyWord) {
            GetClientProgramGuide service = new GetClientProgramGuide();
            service.sessionID = sessionID;
            service.type = ContentType.ArcPlus.getValue();
            service.request = new ProgramGuideRequest();
            service.request.type = service.type;
            service.request.requestType = OnDemandRequestType.AllItems.getValue();

            service.request.filter = new ContentFilter();
            if (channelID > -1) {
                service.request.channelID = channelID;
                service.request.filter.date = (fromMs > 0) ? new Date(fromMs) : null;
                service.request.filter.dateTill = (tillMs > 0) ? new Date(tillMs) : null;
                if (fromMs > 0 && tillMs > 0) {
                    service.request.requestType = OnDemandRequestType.SearchByDateRange.getValue();
                }
            }
            service.request.paging = new ItemPaging();
            service.request.paging.itemsOnPage = itemsOnPage;
            service.request.paging.pageNumber = pageNumber;
            // The keyword is applied after the date logic, so it replaces SearchByDateRange with
            // SearchByKeywordInChannels and orders by release_date DESC.
            if (keyWord != null) {
                service.request.filter.keyWord = keyWord;
                service.request.filter.IsContainerSearch = true;
                service.request.requestType = OnDemandRequestType.SearchByKeywordInChannels.getValue();
                service.request.filter.orderBy = "release_date DESC";
            }
            // Zones come from the app settings and TimeUtils instead of from parameters.
            service.request.streamZone = TVApp.getSettings().getShiftTimeZoneName();
            service.request.watchingZone = TimeUtils.getWatchZoneStr();
            return service;
        }

        /**
         * ArcPlus listing with a caller-chosen requestType and optional genre; the filter always
         * carries contentType ArcPlus, and the watching zone is read from settings.getWatchZone()
         * instead of TimeUtils as in the other ArcPlus factories.
         */
        public static GetClientProgramGuide createArcPlus(String sessionID, int itemsOnPage, int pageNumber, int genreId, int requestType) {
            GetClientProgramGuide service = new GetClientProgramGuide();
            service.sessionID = sessionID;
            service.type = ContentType.ArcPlus.getValue();
            service.request = new ProgramGuideRequest();
            service.request.type = service.type;
            service.request.requestType = requestType;
            service.request.paging = new ItemPaging();
            service.request.paging.itemsOnPage = itemsOnPage;
            service.request.paging.pageNumber = pageNumber;
            service.request.streamZone = TVApp.getSettings().getShiftTimeZoneName();
            service.request.watchingZone = TVApp.getSettings().getWatchZone();
            service.request.filter = new ContentFilter();
            service.request.filter.contentType = ContentType.ArcPlus.getValue();

            // A genre filter is added only for a positive id, typed as an ArcPlus genre rather
            // than a VOD genre.
            if(genreId > 0) {
                service.request.filter.contentGenre = new ContentGenre();
                service.request.filter.contentGenre.genreType = ContentGenreType.ArcplusGenreType.getValue();
                service.request.filter.contentGenre.id = genreId;
            }

            return service;
        }

        /**
         * Without a keyword this stays an AllItems listing, optionally for one channel (channelID
         * 0 or above), with no date bounds.
         */
        public static GetClientProgramGuide create(int contentType, String sessionID, int itemsOnPage, int pageNumber, int genreId, int channelID, String keyWord) {
            GetClientProgramGuide service = new GetClientProgramGuide();
            service.sessionID = sessionID;
            service.type = contentType;
            service.request = new ProgramGuideRequest();
            service.request.type = contentType;
            service.request.requestType = OnDemandRequestType.AllItems.getValue();

            service.request.filter = new ContentFilter();
            if (channelID > -1) {
                service.request.channelID = channelID;
            }
            service.request.paging = new ItemPaging();
            service.request.paging.itemsOnPage = itemsOnPage;
            service.request.paging.pageNumber = pageNumber;
            if (keyWord != null) {
                service.request.filter.keyWord = keyWord;
                service.request.filter.IsContainerSearch = true;

                // The search window depends on the content type: LiveTV looks ahead 3 days in
                // ascending order, anything else looks back 14 days in descending order.
                if(contentType == ContentType.LiveTV.getValue()) {
                    // next three days
                    service.request.filter.orderBy = "tv_date ASC";
                    long now = System.currentTimeMillis();
                    service.request.filter.date = new Date(now);
                    // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, computed in int arithmetic and
                    // well within its range.
                    service.request.filter.dateTill = new Date(now + 3 * 24 * 60 * 60 * 1000);
                } else {
                    // past two weeks
                    service.request.filter.orderBy = "tv_date DESC";
                    long now = System.currentTimeMillis();
                    // 14 days is 1,209,600,000 ms, still below Integer.MAX_VALUE (2,147,483,647),
                    // so the int product does not overflow before it is subtracted from the long
                    // now.
                    service.request.filter.date = new Date(now - 14 * 24 * 60 * 60 * 1000);
                    service.request.filter.dateTill = new Date(now);
                }

                service.request.requestType = OnDemandRequestType.SearchByName.getValue();
            }
            service.request.streamZone = TVApp.getSettings().getShiftTimeZoneName();
            service.request.watchingZone = TimeUtils.getWatchZoneStr();
            // A genre filter is added only for a positive id, typed as an ArcPlus genre.
            if(genreId > 0) {
                service.request.filter.contentGenre = new ContentGenre();
                service.request.filter.contentGenre.genreType = ContentGenreType.ArcplusGenreType.getValue();
                service.request.filter.contentGenre.id = genreId;
            }
            return service;
        }

        /**
         * requestType is settled in stages, each able to replace the last: AllItems, then
         * SearchByDateRange when a channel and both dates are given, then a keyword search type
         * chosen by content type, and finally the named requestType string if one is passed.
         */
        public static GetClientProgramGuide create(int contentType, String sessionID, int itemsOnPage, int pageNumber, int genreId, int channelID, long fromMs, long tillMs, String requestType, String keyWord) {
            GetClientProgramGuide service = new GetClientProgramGuide();
            service.sessionID = sessionID;
            service.type = contentType;
            service.request = new ProgramGuideRequest();
            service.request.type = contentType;
            service.request.requestType = OnDemandRequestType.AllItems.getValue();

            service.request.filter = new ContentFilter();
            if(channelID > -1) {
                service.request.channelID = channelID;
                service.request.filter.date = (fromMs > 0) ? new Date(fromMs) : null;
                service.request.filter.dateTill = (tillMs > 0) ? new Date(tillMs) : null;
                if(fromMs > 0 && tillMs > 0) {
                    service.request.requestType = OnDemandRequestType.SearchByDateRange.getValue();
                }
            }
            service.request.paging = new ItemPaging();
            service.request.paging.itemsOnPage = itemsOnPage;
            service.request.paging.pageNumber = pageNumber;
            if(keyWord != null) {
                service.request.filter.keyWord = keyWord;
                service.request.filter.IsContainerSearch = true;
                if(contentType == ContentType.ArcPlus.getValue()) {
                    service.request.requestType = OnDemandRequestType.SearchByKeywordInChannels.getValue();
                    service.request.filter.orderBy = "release_date DESC";
                } else {
                    service.request.requestType = OnDemandRequestType.SearchByName.getValue();
                    service.request.filter.orderBy = "tv_date DESC";
                }
            }
            if(requestType != null) {
                // The string is looked up by constant name, so it has to match an
                // OnDemandRequestType name exactly.
                service.request.requestType = OnDemandRequestType.valueOf(requestType).getValue();
            }
            // Zones here are fixed literals and do not follow the settings that the other
            // factories read.
            service.request.streamZone = "TZLIVE";
            service.request.watchingZone = "CA_CST";
            if(genreId > 0) {
                service.request.filter.contentGenre = new ContentGenre();
                service.request.filter.contentGenre.genreType = ContentGenreType.ArcplusGenreType.getValue();
                service.request.filter.contentGenre.id = genreId;
            }
            return service;
        }

        /**
         * Page 1 and no orderBy, forwarded with an explicit requestType.
         */
        public static GetClientProgramGuide create(String sessionID, int contentType, int requestType, int channelID, long fromMs, long tillMs, String watchingZone, String streamZone) {
            return create(sessionID, contentType, requestType, channelID, fromMs, tillMs, 1, watchingZone, streamZone, null);
        }

        /**
         * Page 1 variant of the overload below.
         */
        public static GetClientProgramGuide create(String sessionID, int contentType, int channelID, long fromMs, long tillMs, String watchingZone, String streamZone, String orderBy) {
            return create(sessionID, contentType, channelID, fromMs, tillMs, 1, watchingZone, streamZone, orderBy);
        }

        public static GetClientProgramGuide create(String sessionID, int contentType, int channelID, long fromMs, long tillMs, int pageNumber, String watchingZone, String streamZone, String orderBy) {
            // Passes contentType in the requestType slot, so every call through this overload, and
            // through the two that delegate to it, ends up as SearchByDateRange.
            return create(sessionID, contentType, contentType, channelID, fromMs, tillMs, pageNumber, watchingZone, streamZone, orderBy);
        }

        /**
         * When requestType equals contentType, the request becomes a date-range search. Any other
         * value is sent unchanged as requestType. service.type carries requestType either way.
         */
        public static GetClientProgramGuide create(String sessionID, int contentType, int requestType, int channelID, long fromMs, long tillMs, int pageNumber, String watchingZone, String streamZone, String orderBy) {
            GetClientProgramGuide service = new GetClientProgramGuide();
            service.sessionID = sessionID;
            service.type = requestType;
            service.request = new ProgramGuideRequest();
            service.request.type = contentType;
            service.request.channelID = channelID;

            service.request.filter = new ContentFilter();
            // Both dates are always set, even for 0 ms, which becomes the epoch, whereas the
            // search factories leave a non-positive bound null.
            service.request.filter.date = new Date(fromMs);
            service.request.filter.dateTill = new Date(tillMs);

            service.request.watchingZone = watchingZone;
            service.request.streamZone = streamZone;

            if(contentType == requestType) {
                service.request.requestType = OnDemandRequestType.SearchByDateRange.getValue();
            } else {
                service.request.requestType = requestType;
            }

            service.request.paging = new ItemPaging();
            // Page size is fixed at 20; the caller chooses only the page number.
            service.request.paging.itemsOnPage = 20;
            service.request.paging.pageNumber = pageNumber;
            service.request.filter.orderBy = orderBy;

            return service;
        }

        public ProgramGuideRequest request;
        /**
         * Top-level type sent next to request; most factories copy the content type here, while
         * the ten-argument one stores requestType.
         */
        public int type;


        @Override
        public String getUrl() {
            return super.getUrl();
        }

        @Override
        public boolean sendRequest() {
            boolean res = super.sendRequest(ProgramGuide.class);
            // Success needs a non-null items list.
            res = res && (response != null) && (response.items != null);

            // The bookmark check runs only for ArcPlus requests that received a response,
            // independent of the success result above.
            if(request.type == ContentType.ArcPlus.getValue() && response != null) {
                BookmarkUtils.checkBookmarks(AppCache.getInstance(), response.items);
            }
            return res;
        }


    }

    public static class GetContributions extends BaseContentServiceRequestObject<Contribution[]> {

        public ProtoItem item;

        /**
         * Asks for the contributors of the given item, read as an array, with no checks beyond the
         * inherited result.
         */
        public static GetContributions create(ProtoItem item, String sessionID) {
            GetContributions service = new GetContributions();
            service.sessionID = sessionID;
            service.item = item;
            return service;
        }

        @Override
        public boolean sendRequest() {
            return super.sendRequest(Contribution[].class);
        }
    }

    public static class AddFavorites extends BaseContentServiceRequestObject<Integer> {

        /**
         * Wraps one item in a single-element array. The long itemID is narrowed to int, which
         * keeps the value only while it fits in int range.
         */
        public static AddFavorites create(String sessionID, int contentType, long itemID) {
            AddFavorites service = new AddFavorites();
            service.sessionID = sessionID;
            service.items = new ProtoItem[1];
            service.items[0] = new ProtoItem();
            service.items[0].contentType = contentType;
            service.items[0].id = (int) itemID;
            return service;
        }

        public ProtoItem[] items;


        public boolean sendRequest() {
            // Success also needs a non-null Integer response, while DeleteFavorites below accepts
            // the inherited result alone.
            return super.sendRequest(Integer.class) && response != null;
        }
    }

    public static class DeleteFavorites extends BaseContentServiceRequestObject<Integer> {

        /**
         * Same single-item body as AddFavorites, sent to the DeleteFavorites endpoint.
         */
        public static DeleteFavorites create(String sessionID, int contentType, long itemID) {
            DeleteFavorites service = new DeleteFavorites();
            service.sessionID = sessionID;
            service.items = new ProtoItem[1];
            service.items[0] = new ProtoItem();
            service.items[0].contentType = contentType;
            service.items[0].id = (int) itemID;
            return service;
        }

        public ProtoItem[] items;


        @Override
        public boolean sendRequest() {
            return super.sendRequest(Integer.class);
        }
    }

    /**
     * Has no factory: callers fill ct, items and props directly; the reply is an ItemProperties
     * array, each entry holding an id and its key/value properties.
     */
    public static class RequestItemProperties extends BaseContentServiceRequestObject<ItemProperties[]> {

        public int ct;
        public List<Integer> items;
        public List<String> props;

        public boolean sendRequest() {
            return super.sendRequest(ItemProperties[].class);
        }
    }

    public static class GetTVGrid extends BaseContentServiceRequestObject<TVGrid> {

        public TVGridRequest request;


        /**
         * Grid for a time window with details switched on; fromTime and tillTime are epoch
         * milliseconds that become Dates.
         */
        public static GetTVGrid create(String sessionID, long fromTime, long tillTime, int pageNumber, int itemsOnPage, String watchingZone, String streamZone) {
            GetTVGrid service = new GetTVGrid();
            service.sessionID = sessionID;
            service.request = new TVGridRequest();
            service.request.showDetails = true;
            service.request.fromTime = new Date(fromTime);
            service.request.tillTime = new Date(tillTime);

            service.request.streamZone = streamZone;
            service.request.watchingZone = watchingZone;

            service.request.paging = new ItemPaging();
            service.request.paging.itemsOnPage = itemsOnPage;
            service.request.paging.pageNumber = pageNumber;
            return service;
        }

        public boolean sendRequest() {
            return super.sendRequest(TVGrid.class);
        }

    }

    public static class RateItem extends BaseContentServiceRequestObject<Double> {

        public ProtoItem item;
        public int rate;


        /**
         * Sends the item reference and the rating; the reply is read as a Double.
         */
        public static RateItem create(String sessionID, ProtoItem item, int rating) {
            RateItem service = new RateItem();
            service.sessionID = sessionID;
            service.item = item;
            service.rate = rating;
            return service;
        }

        public boolean sendRequest() {
            return super.sendRequest(Double.class);
        }
    }

    public static class GetFavPrograms extends BaseContentServiceRequestObject<ProgramGuide> {

        public int type;
        public ItemPaging paging;


        /**
         * Same shape as GetFavOnDemandContent, but the reply is read as a ProgramGuide, and
         * success needs a non-null items list.
         */
        public static GetFavPrograms create(String sessionID, int type, int itemsOnPage, int pageNumber) {
            GetFavPrograms service = new GetFavPrograms();
            service.sessionID = sessionID;
            service.type = type;
            service.paging = new ItemPaging();
            service.paging.itemsOnPage = itemsOnPage;
            service.paging.pageNumber = pageNumber;
            return service;
        }

        public boolean sendRequest() {
            boolean res = super.sendRequest(ProgramGuide.class);
            res = res && (response != null) && (response.items != null);
            return res;
        }
    }

    /**
     * Has no factory; the caller sets channels, and the reply is read as a KeyValue array.
     */
    public static class RecordedChannels extends BaseContentServiceRequestObject<KeyValue[]> {

        public List<KeyValue> channels;

        public boolean sendRequest() {
            return super.sendRequest(KeyValue[].class);
        }
    }

    public static class MarkAsWatched extends BaseContentServiceRequestObject<String> {

        public ProtoItem request;


        @Override
        public String getUrl() {
            // Overrides the class-name URL: this endpoint sits directly under BASE_SERVICE_PATH
            // instead of the JsonContentService path, and the reply is read as a String.
            return BASE_SERVICE_PATH + "/api/content/markaswatched";
        }

        @Override
        public boolean sendRequest() {
            return super.sendRequest(String.class);
        }
    }

    public static class SetItemsWatchedPosition extends BaseContentServiceRequestObject<Integer> {

        public List<ProtoItemPos> positions;


        /**
         * Turns each bookmark into an item reference plus position. items must not be null, and an
         * empty list gives an empty positions list.
         */
        public static SetItemsWatchedPosition create(String sessionID, List<BookmarkItem> items) {
            SetItemsWatchedPosition service = new SetItemsWatchedPosition();
            service.positions = new ArrayList<>();
            for (BookmarkItem item : items) {
                ContentService.ProtoItemPos plPos = new ContentService.ProtoItemPos();
                plPos.item = new ContentService.ProtoItem();
                plPos.item.id = item.protoId;
                // DVR bookmarks are reported as LiveTV items; every other type is sent as stored.
                plPos.item.contentType = (item.protoType == ContentType.DVR.getValue()) ? ContentType.LiveTV.getValue() : item.protoType;
                plPos.pos = item.time;
                service.positions.add(plPos);
            }
            service.sessionID = sessionID;
            return service;
        }

        @Override
        public boolean sendRequest() {
            boolean res = super.sendRequest(Integer.class);
            // Success needs a positive count. response is null-checked before it is unboxed for
            // the comparison, so a missing reply returns false instead of throwing.
            res = res && (response != null) && response > 0;
            return res;
        }
    }

    /**
     * Abstract base that binds OnDemandContent as the response type; GetFavOnDemandContentFilter
     * extends it.
     */
    public abstract static class OnDemandContentRequest extends BaseContentServiceRequestObject<OnDemandContent> {

    }


}
