/*
 * Realm accessor contract for the used-medicine entity, with one realmGet$ and realmSet$ pair for
 * each persisted field. The fields cover text, dates, boxed Integer counts, Boolean flags and a
 * RealmList of HorasRemedio. The boxed types let each of these fields hold null. The list links
 * one medicine to many hour entries, and each entry points back through its own remedioUtilizado
 * accessor.
 */
package io.realm;

import br.com.melbetor.dr.remedio.activity.domain.HorasRemedio;

import java.util.Date;

public interface RemedioUtilizadoRealmProxyInterface {
    public String realmGet$codigoBarra();
    public void realmSet$codigoBarra(String value);
    public String realmGet$nome();
    public void realmSet$nome(String value);
    public String realmGet$quantidade();
    public void realmSet$quantidade(String value);
    public String realmGet$periodo();
    public void realmSet$periodo(String value);
    public Integer realmGet$qtdVezesDias();
    public void realmSet$qtdVezesDias(Integer value);
    public Date realmGet$horaInicioPeriodo();
    public void realmSet$horaInicioPeriodo(Date value);
    public Date realmGet$dataInicio();
    public void realmSet$dataInicio(Date value);
    public Date realmGet$dataFim();
    public void realmSet$dataFim(Date value);
    public String realmGet$laboratorio();
    public void realmSet$laboratorio(String value);
    public String realmGet$descricao();
    public void realmSet$descricao(String value);
    /**
     * To-many link: each element is a HorasRemedio, whose realmGet$remedioUtilizado returns a
     * single medicine reference.
     */
    public RealmList<HorasRemedio> realmGet$horasRemedio();
    public void realmSet$horasRemedio(RealmList<HorasRemedio> value);
    public Integer realmGet$horasPeriodo();
    public void realmSet$horasPeriodo(Integer value);
    public String realmGet$status();
    public void realmSet$status(String value);
    /**
     * The photo is stored as Base64 text, the same form that Util.BitmapToBase64 produces and
     * Util.StringBase64ToBitmap reads.
     */
    public String realmGet$fotoRemedioBase64();
    public void realmSet$fotoRemedioBase64(String value);
    public String realmGet$classeTeraupetica();
    public void realmSet$classeTeraupetica(String value);
    public String realmGet$tipoDosagem();
    public void realmSet$tipoDosagem(String value);
    public Boolean realmGet$isFavorito();
    public void realmSet$isFavorito(Boolean value);
    public String realmGet$principioAtivo();
    public void realmSet$principioAtivo(String value);
    public Boolean realmGet$isGota();
    public void realmSet$isGota(Boolean value);
    public Boolean realmGet$isMl();
    public void realmSet$isMl(Boolean value);
    public Boolean realmGet$usoContinuo();
    public void realmSet$usoContinuo(Boolean value);
    public Boolean realmGet$isTocarAlarme();
    public void realmSet$isTocarAlarme(Boolean value);
}
