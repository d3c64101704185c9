/*
 * Plain enum with four possible update results and no attached logic.
 */
package com.jalretia.xray

enum class UpdateResult { THROTTLED, NO_CHANGE, UPDATED, NETWORK_ERROR }
