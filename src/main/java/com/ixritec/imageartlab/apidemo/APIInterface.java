/*
 * Declares three Retrofit GET endpoints, each resolved against the client's base URL. Each returns
 * a deferred Call for the API version, backgrounds or templates.
 */
package com.ixritec.imageartlab.apidemo;

import com.ixritec.imageartlab.models.ApiVersion;
import com.ixritec.imageartlab.models.Background;
import com.ixritec.imageartlab.models.Template;

import retrofit2.Call;
import retrofit2.http.GET;

public interface APIInterface {
    @GET("apiversion")
    Call<ApiVersion> getApiversion();

    @GET("backgrounds")
    Call<Background> getBackgrounds();

    @GET("templates")
    Call<Template> getTemplates();

}
