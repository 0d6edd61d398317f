/*
 * Realm-stored record that pairs a time (hora) with the RemedioUtilizado it refers to, exposed
 * through public fields and plain getters and setters.
 */
package br.com.melbetor.dr.remedio.activity.domain;

import io.realm.RealmObject;

import java.util.Date;

public class HorasRemedio extends RealmObject {

   public Date hora;

   public RemedioUtilizado remedioUtilizado;

   public Date getHora() {
      return hora;
   }

   public void setHora(Date hora) {
      this.hora = hora;
   }

   public RemedioUtilizado getRemedioUtilizado() {
      return remedioUtilizado;
   }

   public void setRemedioUtilizado(RemedioUtilizado remedioUtilizado) {
      this.remedioUtilizado = remedioUtilizado;
   }
}
