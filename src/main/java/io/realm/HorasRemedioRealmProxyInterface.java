/*
 * Realm accessor contract for the hour entity: a Date hour and its linked RemedioUtilizado.
 */
package io.realm;

import br.com.melbetor.dr.remedio.activity.domain.RemedioUtilizado;

import java.util.Date;

public interface HorasRemedioRealmProxyInterface {
    public Date realmGet$hora();
    public void realmSet$hora(Date value);
    public RemedioUtilizado realmGet$remedioUtilizado();
    public void realmSet$remedioUtilizado(RemedioUtilizado value);
}
