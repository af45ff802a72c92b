package dev.ixbelia.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes are passed straight to the shared IxbeliaClient, so they take effect on its next
 * request.
 */
public class IxbeliaConfig {

	private static final Logger LOG = LoggerFactory.getLogger(IxbeliaConfig.class);

	private final IxbeliaClient instance;

	/**
	 * Holds no settings of its own; every setter writes through to this client.
	 */
	public IxbeliaConfig(IxbeliaClient instance) {
		this.instance = instance;
	}

	/**
	 * Set Ixbelia api url. Check out env variable IXBELIA_URL
	 *
	 * @param url Ixbelia api url
	 * @return this
	 */
	public IxbeliaConfig setUrl(String url) {
		instance.setUrl(url);
		return this;
	}

	/**
	 * Set Ixbelia account. Check out env variable IXBELIA_ACCOUNT
	 *
	 * @param organization Ixbelia account.
	 * @return this
	 */
	@Deprecated
	public IxbeliaConfig setAccount(String organization) {
		LOG.warn("Warning, using deprecated method 'setAccount'. Please use 'setOrganization' instead.");
		instance.setOrganization(organization);
		return this;
	}

	public IxbeliaConfig setOrganization(String organization) {
		instance.setOrganization(organization);
		return this;
	}

	/**
	 * Set Ixbelia user id. Check out env variable IXBELIA_USER_ID
	 *
	 * @param userId Ixbelia user id
	 * @return this
	 */
	public IxbeliaConfig setUserId(String userId) {
		instance.setUserId(userId);
		return this;
	}

	/**
	 * Set Ixbelia api key. Check out env variable IXBELIA_API_KEY
	 *
	 * @param apiKey Ixbelia api key
	 * @return this
	 */
	public IxbeliaConfig setApiKey(String apiKey) {
		instance.setApiKey(apiKey);
		return this;
	}
}
