/*
 * Holds one medicine a user takes, stored through Realm and passed between Android components as a
 * Parcel or as a Serializable. Plain getters and setters carry the state. Three helpers turn
 * fields into display text: the dose with its unit, how often it is taken, and the list of intake
 * times taken from the linked HorasRemedio entries. Parceling writes and reads only the String
 * fields in one fixed order, so writeToParcel and the Parcel constructor must always change
 * together.
 */
package br.com.melbetor.dr.remedio.activity.domain;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.melbetor.dr.remedio.activity.util.Util;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.Date;

public class RemedioUtilizado  extends RealmObject implements Serializable, Parcelable {

    /**
     * Realm keys stored objects by this value, so each stored medicine has a distinct codigoBarra.
     */
    @PrimaryKey
    private String codigoBarra; //Codigo Remedio
    private String nome; //Nome Remedio
    private String principioAtivo;
    private String classeTeraupetica;
    private String laboratorio;
    private String descricao;
    /**
     * Only the exact value "HR" selects the hourly texts in getDescricaoUtilizacao and
     * getDetalheUtilizacao; any other non-null value gives the times-per-day texts.
     */
    private String periodo; //periodo HR = HORA EM HORA, outro valor = X VEZES AO DIA
    /**
     * Read only by getDescricaoUtilizacao when periodo is "HR".
     */
    private Integer horasPeriodo; //HORAS A CADA PERIODO
    private Date horaInicioPeriodo; //HORA INICIAL DO PERIODO
    private Date dataInicio; //DATA INICIO
    private Date dataFim; //DATA FIM
    private Boolean usoContinuo; //USO CONTINUO
    private String status;
    private String quantidade; //usado em ML, comprimido ou capsula
    private Boolean isMl; //METODO USADO NO ML
    /**
     * When tipoDosagem is "LIQ", true makes getDosagemFormatado print drops; false or null prints
     * mL.
     */
    private Boolean isGota; //METODO USADO NO ML
    private String tipoDosagem; //Tipo de Dosagem Comprimido = COM, Capsula = CAP, Liquido = LIQ
    private String fotoRemedioBase64;
    /**
     * Read only by getDescricaoUtilizacao when periodo is not "HR".
     */
    private Integer qtdVezesDias;
    /**
     * getDetalheUtilizacao lists these times in list order when periodo is not "HR".
     */
    public RealmList<HorasRemedio> horasRemedio;
    private Boolean isFavorito;
    private Boolean isTocarAlarme;

    /**
     * Reads the same eleven strings in the same order writeToParcel writes them. Dates, numbers,
     * flags and horasRemedio are not read here, so a copy rebuilt from a Parcel leaves them null.
     */
    protected RemedioUtilizado(Parcel in) {
        codigoBarra = in.readString();
        nome = in.readString();
        principioAtivo = in.readString();
        classeTeraupetica = in.readString();
        laboratorio = in.readString();
        descricao = in.readString();
        periodo = in.readString();
        status = in.readString();
        quantidade = in.readString();
        tipoDosagem = in.readString();
        fotoRemedioBase64 = in.readString();
    }

    /**
     * Android uses this to rebuild instances and typed arrays from a Parcel.
     */
    public static final Creator<RemedioUtilizado> CREATOR = new Creator<RemedioUtilizado>() {
        @Override
        public RemedioUtilizado createFromParcel(Parcel in) {
            return new RemedioUtilizado(in);
        }

        @Override
        public RemedioUtilizado[] newArray(int size) {
            return new RemedioUtilizado[size];
        }
    };

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public RemedioUtilizado() {
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getPrincipioAtivo() {
        return principioAtivo;
    }

    public void setPrincipioAtivo(String principioAtivo) {
        this.principioAtivo = principioAtivo;
    }

    public String getClasseTeraupetica() {
        return classeTeraupetica;
    }

    public void setClasseTeraupetica(String classeTeraupetica) {
        this.classeTeraupetica = classeTeraupetica;
    }

    public String getLaboratorio() {
        return laboratorio;
    }

    public void setLaboratorio(String laboratorio) {
        this.laboratorio = laboratorio;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getCodigoBarra() {
        return codigoBarra;
    }

    public void setCodigoBarra(String codigoBarra) {
        this.codigoBarra = codigoBarra;
    }

    public String getPeriodo() {
        return periodo;
    }

    public void setPeriodo(String periodo) {
        this.periodo = periodo;
    }

    public Integer getHorasPeriodo() {
        return horasPeriodo;
    }

    public void setHorasPeriodo(Integer horasPeriodo) {
        this.horasPeriodo = horasPeriodo;
    }

    public Date getHoraInicioPeriodo() {
        return horaInicioPeriodo;
    }

    public void setHoraInicioPeriodo(Date horaInicioPeriodo) {
        this.horaInicioPeriodo = horaInicioPeriodo;
    }

    public Integer getQtdVezesDias() {
        return qtdVezesDias;
    }

    public void setQtdVezesDias(Integer qtdVezesDias) {
        this.qtdVezesDias = qtdVezesDias;
    }

    public Date getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(Date dataInicio) {
        this.dataInicio = dataInicio;
    }

    public Date getDataFim() {
        return dataFim;
    }

    public void setDataFim(Date dataFim) {
        this.dataFim = dataFim;
    }

    public Boolean getUsoContinuo() {
        return usoContinuo;
    }

    public void setUsoContinuo(Boolean usoContinuo) {
        this.usoContinuo = usoContinuo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(String quantidade) {
        this.quantidade = quantidade;
    }

    public String getTipoDosagem() {
        return tipoDosagem;
    }

    public void setTipoDosagem(String tipoDosagem) {
        this.tipoDosagem = tipoDosagem;
    }

    public Boolean getMl() {
        return isMl;
    }

    public void setMl(Boolean ml) {
        isMl = ml;
    }

    public Boolean getGota() {
        return isGota;
    }

    public void setGota(Boolean gota) {
        isGota = gota;
    }

    public RealmList<HorasRemedio> getHorasRemedio() {
        return horasRemedio;
    }

    public Boolean getFavorito() {
        return isFavorito;
    }

    public void setFavorito(Boolean favorito) {
        isFavorito = favorito;
    }

    public String getFotoRemedioBase64() {
        return fotoRemedioBase64;
    }

    public void setFotoRemedioBase64(String fotoRemedioBase64) {
        this.fotoRemedioBase64 = fotoRemedioBase64;
    }

    public void setHorasRemedio(RealmList<HorasRemedio> horasRemedio) {
        this.horasRemedio = horasRemedio;
    }

    public Boolean getTocarAlarme() {
        return isTocarAlarme;
    }

    public void setTocarAlarme(Boolean tocarAlarme) {
        isTocarAlarme = tocarAlarme;
    }

    /**
     * Returns "" when quantidade is null or tipoDosagem is null or empty. An unknown tipoDosagem
     * returns quantidade with no unit.
     */
    public String getDosagemFormatado(){

        String dosagemFormatado = getQuantidade();
        if (getQuantidade() != null && getTipoDosagem() != null && !getTipoDosagem().isEmpty()) {
            switch (getTipoDosagem()) {
                case "COM":
                    // Example: quantidade "2" with tipoDosagem "COM" gives "2 Comprimido(s)".
                    dosagemFormatado = getQuantidade() + " Comprimido(s)";
                    break;
                case "CAP":
                    dosagemFormatado = getQuantidade() + " Cápsula(s)";
                    break;
                case "LIQ":
                    // The null check keeps a missing flag from unboxing; null is treated as mL, so
                    // quantidade "5" gives "5 mL".
                    if (getGota() != null && getGota()) {
                        dosagemFormatado = getQuantidade() + " Gota(s)";
                    } else {
                        dosagemFormatado = getQuantidade() + " mL";
                    }
                    break;
                default:
                    break;
            }
        } else {
            dosagemFormatado = "";
        }

        return dosagemFormatado;
    }

    public String getDescricaoUtilizacao(){
        // periodo must be set, since equals is called on it. For "HR" with horasPeriodo 8 the text
        // is "8 em 8 hora(s)"; otherwise qtdVezesDias 3 gives "3X ao dia".
        if ( getPeriodo().equals("HR"))
            return ( getHorasPeriodo() + " em " + getHorasPeriodo() + " hora(s)" );
        else
            return ( getQtdVezesDias() + "X ao dia")  ;
    }

    /**
     * Returns "" when periodo is "HR" or no times are linked. periodo and horasRemedio must both
     * be set before calling.
     */
    public String getDetalheUtilizacao() {
        String horas = "";
        if ( !getPeriodo().equals("HR"))
        {
            StringBuilder horarios = new StringBuilder();
            if (getHorasRemedio().size() > 0) {
                for (HorasRemedio hora : getHorasRemedio()) {
                    // Each time ends with "h" and a ", " separator; if formatarHora yields "08:00"
                    // and "20:00", the text becomes "Tomar às 08:00h, 20:00h" once the trailing
                    // separator is deleted.
                    horarios.append(Util.formatarHora(hora.getHora(), "HH:mm") + "h");
                    horarios.append(", ");
                }
                // remove o ultimo separador ", "
                horas = "Tomar às " + horarios.delete(horarios.length()-2, horarios.length());
            }
        }
        return horas;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel format. Adding, removing or reordering a write needs the same
        // change in the Parcel constructor, or fields are read into the wrong members.
        dest.writeString(codigoBarra);
        dest.writeString(nome);
        dest.writeString(principioAtivo);
        dest.writeString(classeTeraupetica);
        dest.writeString(laboratorio);
        dest.writeString(descricao);
        dest.writeString(periodo);
        dest.writeString(status);
        dest.writeString(quantidade);
        dest.writeString(tipoDosagem);
        dest.writeString(fotoRemedioBase64);
    }

}
