/*
 * Queues requests to the service for server data, promo banners and bonus information, each as an
 * MRGSMap whose "GET" entry names the action and whose "POST" entry holds the request fields. The
 * maps go to MRGSTransferManager.addToSendingBuffer, and the calls return nothing themselves; most
 * of them queue only when MRGSUsers reports a current user id.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSServerData {
	private static MRGSServerData _instance = null;
	
	public interface MRGSServerDataDelegate {
		void loadServerDataDidFinished(MRGSMap servData);
		void loadPromoBannersDidFinished(MRGSMap promoBanners);
	}

	/**
	 * Lazy singleton; synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MRGSServerData instance() {
		if (_instance == null) {
			_instance = new MRGSServerData();
		}
		return _instance;
	}

	public void loadData() {
		loadDataWithActionId("ServerData");
	}

	@SuppressWarnings("unchecked")
	public void loadPromoBanner() {
		MRGSMap params = new MRGSMap();
		// The "GET" entry carries only the action name, and the "POST" map stays empty for this
		// request.
		params.addObject("GET", new MRGSMap("action", "PromoBanners"));

		MRGSMap post = new MRGSMap();
		params.addObject("POST", post);

		final MRGSMap setting = new MRGSMap();
		// SEND_NOW is set only for promo banners, and this request is queued even when no user is
		// logged in.
		setting.put("SEND_NOW", true);
		params.put("SENDING_PARAMS", setting);

		MRGSTransferManager.addToSendingBuffer(params);
	}

	void loadDataWithActionId(String actionId) {
		Optional<String> user = MRGSUsers.instance().getCurrentUserIdOptional();
		// With no current user id, nothing is queued and the call returns silently.
		if (user.isPresent()) {
			MRGSMap params = new MRGSMap();
			params.addObject("GET", new MRGSMap("action", actionId));

			MRGSMap post = new MRGSMap();
			params.addObject("POST", post);

			MRGSTransferManager.addToSendingBuffer(params);
		}
	}

	@SuppressWarnings("unchecked")
	public void bonusInformer(String bonusId) {
		Optional<String> user = MRGSUsers.instance().getCurrentUserIdOptional();
		if (user.isPresent()) {
			MRGSMap params2Send = new MRGSMap();
			
			params2Send.put("GET", new MRGSMap("action", "BonusInformer"));
			// The bonus id travels in the POST map, next to the action in the GET map.
			params2Send.put("POST", new MRGSMap("BonusId", bonusId));
			
			MRGSTransferManager.addToSendingBuffer(params2Send);
		}
	}	
}
