/*
 * Holds one server login entry: its row type, display name, address, admin ports, credentials,
 * HTTPS flag and session. Equality and hashing use only name, address and the two admin ports.
 * Entries that differ only in account, password, type, HTTPS flag or session therefore count as
 * the same profile, which matters wherever a list removes or finds an entry by equals.
 */
package com.zalvono.DSfile;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ProfileModel {
    private ProfileActivity.ProfileType type;
    private String name;
    private String address;
    private long adminHttpPort;
    private long adminHttpsPort;

    private String account;
    private String password;
    private boolean isHttps;
    private String session;

    public ProfileActivity.ProfileType getType() {
        return type;
    }

    public void setType(ProfileActivity.ProfileType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Compares references, not contents. Either branch leaves the field holding the argument,
        // so the setter acts as a plain assignment, null included.
        if (this.name != name) {
            this.name = name;
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        if (this.address != address) {
            this.address = address;
        }
    }

    public long getAdminHttpPort() {
        return adminHttpPort;
    }

    public void setAdminHttpPort(long port) {
        if (this.adminHttpPort != port) {
            this.adminHttpPort = port;
        }
    }

    public long getAdminHttpsPort() {
        return adminHttpsPort;
    }

    public void setAdminHttpsPort(long port) {
        if (this.adminHttpsPort != port) {
            this.adminHttpsPort = port;
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        if (this.account != account) {
            this.account = account;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (this.password != password) {
            this.password = password;
        }
    }

    public boolean isHttps() {
        return isHttps;
    }

    public void setHttps(boolean isHttps) {
        if (this.isHttps != isHttps) {
            this.isHttps = isHttps;
        }
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal objects keep equal hash codes; 17
        // and 31 are the builder's seed and multiplier, both odd as HashCodeBuilder requires.
        return new HashCodeBuilder(17, 31).
                        append(name).
                        append(address).
                        append(adminHttpPort).
                        append(adminHttpsPort).
                        hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // isAssignableFrom lets a subclass instance compare equal to a ProfileModel with the same
        // fields; null or any other type gives false.
        if (o == null || !(ProfileModel.class.isAssignableFrom(o.getClass()))) {
            return false;
        }
        ProfileModel profileModel = (ProfileModel) o;
        return new EqualsBuilder().
                        append(this.name, profileModel.getName()).
                        append(this.address, profileModel.getAddress()).
                        append(this.adminHttpPort, profileModel.getAdminHttpPort()).
                        append(this.adminHttpsPort, profileModel.getAdminHttpsPort()).
                        isEquals();
    }

}
