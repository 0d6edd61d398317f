/*
 * Retrofit interface for the medicine queries; WebServiceUtil.createService turns it into a
 * working client. Both calls hit the same path and differ only in their query parameters, and the
 * caller runs each Call.
 */
package br.com.melbetor.dr.remedio.activity.http;

import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;

import java.util.List;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Medicine queries of the price web service. Pages start at 0.
 */
public interface ITCUServices {

    /**
     * The lookup by EAN barcode returns a list, which may be empty when nothing matches.
     */
    @GET("mapa-da-saude/rest/remedios")
    Call<List<RemedioDTO.RemedioRetornoDTO>> consultarRemediosPorCodigoBarras(@Query("codBarraEan") String codBarraEan);

    @GET("mapa-da-saude/rest/remedios")
    Call<List<RemedioDTO.RemedioRetornoDTO>> consultarRemediosPorNome(@Query("produto") String produto,
                                                                      @Query("pagina") Integer pagina,
                                                                      @Query("quantidade") Integer quantidade);
}
