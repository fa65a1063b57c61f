package com.zalvono.DSfile;

import com.bumptech.glide.request.RequestOptions;

/**
 * Options type that GlideRequests stores for its requests (the sibling of the checked-in
 * GlideRequests). No extra options are defined, so it only narrows RequestOptions.
 */
public final class GlideOptions extends RequestOptions {
}
