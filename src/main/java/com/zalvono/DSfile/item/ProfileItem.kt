/*
 * Holds one connection profile of a given type: name, address, account, password, session, admin
 * ports and an HTTPS flag. Equality and hashing use only name, address and the two admin ports.
 * Profiles that differ only in type, credentials, session or isHttps therefore count as equal and
 * collide in hashed collections.
 */
package com.zalvono.DSfile.item

import com.zalvono.DSfile.activities.ProfileActivity
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

class ProfileItem(val type: ProfileActivity.ProfileType) {
    var name: String? = null
    var address: String? = null
    var account: String? = null
    var password: String? = null
    var session: String? = null
    var adminHttpPort: Long = 0
    var adminHttpsPort: Long = 0
    var isHttps: Boolean = false

    override fun hashCode(): Int {
        // HashCodeBuilder requires an odd seed and multiplier; the fields match those in equals.
        return HashCodeBuilder(17, 31)
                .append(name)
                .append(address)
                .append(adminHttpPort)
                .append(adminHttpsPort)
                .hashCode()
    }

    /**
     * A null or a different class gives false.
     */
    override fun equals(other: Any?): Boolean {
        var isEquals = false

        if (other is ProfileItem) {
            isEquals = EqualsBuilder()
                    .append(name, other.name)
                    .append(address, other.address)
                    .append(adminHttpPort, other.adminHttpPort)
                    .append(adminHttpsPort, other.adminHttpsPort)
                    .isEquals()
        }

        return isEquals
    }
}
