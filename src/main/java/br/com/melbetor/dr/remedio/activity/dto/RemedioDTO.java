/*
 * Plain holders for medicine rows from the price web service, with no logic beyond getters,
 * setters and parceling. Gson fills RemedioRetornoDTO's ten string fields by their names when a
 * query's JSON is read, so renaming a field drops its value. The outer class has no state and only
 * groups the row type. The row is also Parcelable so it can travel in a Bundle; its Parcel
 * constructor and writeToParcel must handle the same fields in the same order.
 */
package br.com.melbetor.dr.remedio.activity.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Medicines as the price web service returns them. Prices travel as text, with a dot before the
 * cents: "12.34".
 */
public class RemedioDTO implements Serializable {

    /**
     * One medicine as the service lists it, every field kept as text exactly as received.
     */
    public static class RemedioRetornoDTO implements Serializable, Parcelable {

        private String produto;
        private String principioAtivo;
        private String apresentacao;
        private String laboratorio;
        private String classeTerapeutica;
        private String codBarraEan;
        /**
         * The four price fields have getters but no setters, so only Gson or the Parcel
         * constructor ever give them values.
         */
        private String precoMinimoPf;
        private String precoMaximoPf;
        private String precoMinimoPmc;
        private String precoMaximoPmc;

        /**
         * Gson and callers building a row by hand both need this empty constructor.
         */
        public RemedioRetornoDTO() {
        }

        /**
         * Reads in exactly the order writeToParcel writes.
         */
        protected RemedioRetornoDTO(Parcel in) {
            // Each readString takes the next value in sequence, so a field added here must also be
            // written at the same spot in writeToParcel, or every later field shifts by one.
            produto = in.readString();
            principioAtivo = in.readString();
            apresentacao = in.readString();
            laboratorio = in.readString();
            classeTerapeutica = in.readString();
            codBarraEan = in.readString();
            precoMinimoPf = in.readString();
            precoMaximoPf = in.readString();
            precoMinimoPmc = in.readString();
            precoMaximoPmc = in.readString();
        }

        /**
         * Android looks up a static field with exactly this name to rebuild rows from a Parcel,
         * for example when a Bundle is restored.
         */
        public static final Creator<RemedioRetornoDTO> CREATOR = new Creator<RemedioRetornoDTO>() {
            @Override
            public RemedioRetornoDTO createFromParcel(Parcel in) {
                return new RemedioRetornoDTO(in);
            }

            @Override
            public RemedioRetornoDTO[] newArray(int size) {
                // Only allocates the array; the Parcel fills its slots.
                return new RemedioRetornoDTO[size];
            }
        };

        public String getProduto() {
            return produto;
        }

        public void setProduto(String produto) {
            this.produto = produto;
        }

        public String getPrincipioAtivo() {
            return principioAtivo;
        }

        public void setPrincipioAtivo(String principioAtivo) {
            this.principioAtivo = principioAtivo;
        }

        public String getApresentacao() {
            return apresentacao;
        }

        public void setApresentacao(String apresentacao) {
            this.apresentacao = apresentacao;
        }

        public String getLaboratorio() {
            return laboratorio;
        }

        public void setLaboratorio(String laboratorio) {
            this.laboratorio = laboratorio;
        }

        public String getClasseTerapeutica() {
            return classeTerapeutica;
        }

        public void setClasseTerapeutica(String classeTerapeutica) {
            this.classeTerapeutica = classeTerapeutica;
        }

        public String getCodBarraEan() {
            return codBarraEan;
        }

        public void setCodBarraEan(String codBarraEan) {
            this.codBarraEan = codBarraEan;
        }

        public String getPrecoMinimoPf() {
            return precoMinimoPf;
        }

        public String getPrecoMaximoPf() {
            return precoMaximoPf;
        }

        public String getPrecoMinimoPmc() {
            return precoMinimoPmc;
        }

        public String getPrecoMaximoPmc() {
            return precoMaximoPmc;
        }

        @Override
        public int describeContents() {
            // Zero because a row holds only strings and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A null field is written as null and read back as null by readString, so missing
            // values survive the round trip.
            dest.writeString(produto);
            dest.writeString(principioAtivo);
            dest.writeString(apresentacao);
            dest.writeString(laboratorio);
            dest.writeString(classeTerapeutica);
            dest.writeString(codBarraEan);
            dest.writeString(precoMinimoPf);
            dest.writeString(precoMaximoPf);
            dest.writeString(precoMinimoPmc);
            dest.writeString(precoMaximoPmc);
        }
    }
}
