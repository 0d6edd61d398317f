package br.com.melbetor.dr.remedio.activity.util;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * Builds the Retrofit services of one web service, reading JSON with Gson.
 */
public class WebServiceUtil {

    private final Retrofit retrofit;

    public WebServiceUtil(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public <T> T createService(Class<T> servico) {
        return retrofit.create(servico);
    }
}
