/*
 * Defines the media service requests and the records they exchange. Each request class fixes its
 * response type in the generic parameter, calls the inherited typed sendRequest and may add its
 * own success test on the parsed response. Every URL is MEDIA_SERVICE_URL followed by the request
 * class's simple name, so the class name is the remote method name. GetClientStreamUri.create
 * assembles the nested MediaRequest, ProtoItem and StreamSettings the stream call needs.
 */
package com.caltaren.app.api.json;

import com.caltaren.app.TVApp;

import java.util.Date;

public class MediaService extends JsonService {

	/**
	 * Success here is just the base result; a null array is not treated as failure, unlike
	 * GetMediaZoneInfo.
	 */
	public static class GetMediaImageTypes extends BaseMediaServiceRequestObject<MediaImageType[]> {

		@Override
		public boolean sendRequest() {
			return sendRequest(MediaImageType[].class);
		}
	}

	public static class GetCurrentUtcTime extends BaseMediaServiceRequestObject<Date> {

		@Override
		public String getUrl() {
			// replaceAll swaps every occurrence of "https" in the built URL, not just the scheme,
			// so this call always goes over plain http.
			return super.getUrl().replaceAll("https", "http"); 
		}
		
		@Override
		public boolean sendRequest() {
			boolean res = sendRequest(Date.class);
			// A transport success still counts as failure when no Date was parsed or it is not
			// after the epoch, e.g. a time of 0 ms.
			if (res) {
				if (response == null || response.getTime() <= 0)
					res = false;
			}
			return res;
		}
	}

	public static class GetUTCOffset extends BaseMediaServiceRequestObject<Integer> {

		public String sTimeZone;

		@Override
		public boolean sendRequest() {
			return sendRequest(Integer.class);
		}
	}

	public static class GetMediaZoneInfo extends BaseMediaServiceRequestObject<MediaTimeZone[]> {

		@Override
		public boolean sendRequest() {
			// The && runs the request first and then also rejects a null parsed array.
			return sendRequest(MediaTimeZone[].class) && response != null;
		}
	}

	public static class GetMediaZones extends BaseMediaServiceRequestObject<String[]> {

		@Override
		public boolean sendRequest() {
			return sendRequest(String[].class);
		}
	}

	public static class GetClientStreamUri extends BaseMediaServiceRequestObject<MediaStream> {

		public MediaRequest mediaRequest;

		@Override
		public boolean sendRequest() {
			boolean res = sendRequest(MediaStream.class);
			if (res) {
				// Only a non-empty URL counts as success; DAR, MediaFormatID and Playlist are not
				// checked.
				if (response == null || response.URL == null || response.URL.length() <= 0)
					res = false;
			}
			return res;
		}

		/**
		 * streamSettings must be non-null. The caller's object is stored by reference and its
		 * shiftTimeZoneName is overwritten with the app setting, so the caller sees that change.
		 */
		public static GetClientStreamUri create(String sessionID, int contentType, int id, int startOffset, StreamSettings streamSettings) {
			GetClientStreamUri res = new GetClientStreamUri();
			res.sessionID = sessionID;
			res.mediaRequest = new MediaRequest();
			res.mediaRequest.startOffset = startOffset;
			res.mediaRequest.item = new ProtoItem();
			res.mediaRequest.item.id = id;
			res.mediaRequest.item.contentType = contentType;
			res.mediaRequest.streamSettings = streamSettings;
			res.mediaRequest.streamSettings.shiftTimeZoneName = TVApp.getSettings().getShiftTimeZoneName();
			return res;
		}
		
		/**
		 * Builds fresh StreamSettings: deliveryNetworkId becomes balancingArea.id, cdn stays null
		 * and the time zone comes from the argument rather than the app settings.
		 */
		public static GetClientStreamUri create(String sessionID, int contentType, int id, int startOffset, int deliveryNetworkId,
				int qualityPreset, String shiftTimeZoneName) {
			GetClientStreamUri res = new GetClientStreamUri();
			res.sessionID = sessionID;
			res.mediaRequest = new MediaRequest();
			res.mediaRequest.startOffset = startOffset;
			res.mediaRequest.item = new ProtoItem();
			res.mediaRequest.item.id = id;
			res.mediaRequest.item.contentType = contentType;
			res.mediaRequest.streamSettings = new StreamSettings();
			res.mediaRequest.streamSettings.shiftTimeZoneName = shiftTimeZoneName;
			res.mediaRequest.streamSettings.qualityPreset = qualityPreset;
			res.mediaRequest.streamSettings.balancingArea = new BalancingArea();
			res.mediaRequest.streamSettings.balancingArea.id = deliveryNetworkId;
			return res;
		}
	}

	public static class MediaImageUrlTemplate extends BaseMediaServiceRequestObject<String> {

		public int siteID;

		@Override
		public boolean sendRequest() {
			boolean res = sendRequest(String.class);
			if (res) {
				// An empty template string is treated as failure, as is a null one.
				if (response == null || response.length() == 0)
					res = false;
			}
			return res;
		}
	}

	public abstract static class BaseMediaServiceRequestObject<T> extends BaseRequestObject<T> {

		/**
		 * Computed once when this class initialises, so it keeps whatever BASE_SERVICE_PATH held
		 * then; a later change made by ResolveService.Init does not reach it.
		 */
		public static final String MEDIA_SERVICE_URL = BASE_SERVICE_PATH + "JsonMediaService.svc/json/";

		@Override
		public String getUrl() {
			// Uses the runtime class's simple name as the method segment, e.g. a GetMediaZones
			// instance targets MEDIA_SERVICE_URL + "GetMediaZones"; renaming a subclass changes
			// the endpoint it calls.
			String name = this.getClass().getSimpleName();
			if (name.contains("$")) {
				name = name.substring(name.indexOf("$") + 1);
			}
			return MEDIA_SERVICE_URL + name;
		}

	}

	public static class MediaApp extends JsonApiObject {
		public String details;
		public int id;
		public boolean isActive;
		public String name;
	}

	public static class MediaLanguage extends JsonApiObject {
		public int id;
		public String iso_name;
		public String name;
	}

	public static class MediaTimeZone extends JsonApiObject {
		public String id;
		public String name;
		public boolean stream;
		public String userName;
		public int utcOffset;
	}

	public static class MediaStream extends JsonApiObject {
		public String DAR; 
		public int MediaFormatID;
		public String Playlist;
		public String URL;
	}

	public static class DeliveryNetwork extends JsonApiObject {
		public int id;
		public String name;
	}

	public static class BalancingArea extends JsonApiObject {
		public int id;
		public String name;
	}

	public static class StreamSettings extends JsonApiObject {
		public BalancingArea balancingArea;
		public DeliveryNetwork cdn;
		public int qualityPreset;
		public String shiftTimeZoneName;
	}

	public static class MediaFormat extends JsonApiObject {
		public int[] applications;
		public String[] bitrateSet;
		public String details;
		public String displayName; 
		public int id;
		public boolean isActive;
		public String name;
		public String protocol;
	}

	public static class MediaRequest extends JsonApiObject {
		/**
		 * Neither create method sets this or mediaFormat, so they stay false and null.
		 */
		public boolean clientSidePlaylist;
		public ProtoItem item;
		public MediaFormat mediaFormat;
		public int startOffset;
		public StreamSettings streamSettings;
	}

	public static class MediaImageType extends JsonApiObject {
		public String description;
		public int id;
		public String name;
	}
}
