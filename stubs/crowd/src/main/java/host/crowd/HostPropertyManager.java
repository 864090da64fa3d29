// Host-side property manager (plays the identity server host's PropertyManager): base URL and user count.
package host.crowd;

import com.atlassian.crowd.manager.property.PropertyManager;

import host.HostUrls;
import host.UserDirectory;

import java.net.URI;

/**
 * The base URL is that of {@link HostUrls}; the licence resource total is the number of active
 * users in the {@link UserDirectory}.
 */
public class HostPropertyManager implements PropertyManager {

    private final HostUrls urls;
    private final UserDirectory users;

    public HostPropertyManager(HostUrls urls, UserDirectory users) {
        this.urls = urls;
        this.users = users;
    }

    @Override
    public URI getBaseUrl() {
        return URI.create(urls.getBaseUrl());
    }

    @Override
    public int getCurrentLicenseResourceTotal() {
        return (int) users.getUsers().stream().filter(UserDirectory.Account::isActive).count();
    }
}
