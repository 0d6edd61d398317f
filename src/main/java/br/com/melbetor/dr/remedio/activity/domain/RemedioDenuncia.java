/*
 * Holds one medicine price report: medicine data, pharmacy name, phone and coordinates, the value
 * charged, and a report date with an expiry one month later. The two static factories walk the
 * children of a Firebase DataSnapshot. They read each child as a key-value map, copy its values
 * into a new instance and derive both dates from three stored numbers. createListaComRegra also
 * drops entries whose expiry has passed. The Parcelable part writes and reads the eleven String
 * fields in one fixed order, so the Parcel constructor and writeToParcel must stay aligned.
 */
package br.com.melbetor.dr.remedio.activity.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both Serializable and Parcelable: Java serialization covers every field, while the
 * Parcelable path carries only the String fields.
 */
public class RemedioDenuncia implements Serializable, Parcelable {

	private String codigoBarra;
	private String nomeRemedio;
	private String principioAtivo;
	private String classe;
	private String descricao;
	/**
	 * Capitalized field name; the factories fill it from the lowercase map key "laboratorio".
	 */
	private String Laboratorio;
	/**
	 * The price bounds are kept as text, unlike valorCobrado, which is a Double.
	 */
	private String valorPmcMinimo;
	private String valorPmcMaximo;

	//info local
	private Double latFarmacia;
	private Double lngFarmacia;
	private String nomeFarmacia;
	private String telefoneFarmacia;

	private Double valorCobrado;

	private String fotoFarmacia64;

	/**
	 * The factories set this to the reported day and dataVencimentoDenuncia to one month later.
	 */
	private Date dataDenuncia;
	private Date dataVencimentoDenuncia;
	/**
	 * The factories never fill the six Integer date parts; they stay null unless their setters are
	 * called.
	 */
	private Integer anoDenuncia;
	private Integer mesDenuncia;
	private Integer diaDenuncia;
	private Integer anoVencimentoDenuncia;
	private Integer mesVencimentoDenuncia;
	private Integer diaVencimentoDenuncia;

	/**
	 * Reads eleven Strings in exactly the order writeToParcel writes them, so swapping a line in
	 * either method shifts every later field. Coordinates, valorCobrado and the dates are not
	 * read, so they are null on the rebuilt object.
	 */
	protected RemedioDenuncia(Parcel in) {
		codigoBarra = in.readString();
		nomeRemedio = in.readString();
		principioAtivo = in.readString();
		classe = in.readString();
		descricao = in.readString();
		Laboratorio = in.readString();
		valorPmcMinimo = in.readString();
		valorPmcMaximo = in.readString();
		nomeFarmacia = in.readString();
		telefoneFarmacia = in.readString();
		fotoFarmacia64 = in.readString();
	}

	public RemedioDenuncia() {
	}

	public String getCodigoBarra() {
		return codigoBarra;
	}

	public void setCodigoBarra(String codigoBarra) {
		this.codigoBarra = codigoBarra;
	}

	public String getNomeRemedio() {
		return nomeRemedio;
	}

	public void setNomeRemedio(String nomeRemedio) {
		this.nomeRemedio = nomeRemedio;
	}

	public String getPrincipioAtivo() {
		return principioAtivo;
	}

	public void setPrincipioAtivo(String principioAtivo) {
		this.principioAtivo = principioAtivo;
	}

	public String getClasse() {
		return classe;
	}

	public void setClasse(String classe) {
		this.classe = classe;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getLaboratorio() {
		return Laboratorio;
	}

	public void setLaboratorio(String laboratorio) {
		Laboratorio = laboratorio;
	}

	public Double getLatFarmacia() {
		return latFarmacia;
	}

	public void setLatFarmacia(Double latFarmacia) {
		this.latFarmacia = latFarmacia;
	}

	public Double getLngFarmacia() {
		return lngFarmacia;
	}

	public void setLngFarmacia(Double lngFarmacia) {
		this.lngFarmacia = lngFarmacia;
	}

	public String getNomeFarmacia() {
		return nomeFarmacia;
	}

	public void setNomeFarmacia(String nomeFarmacia) {
		this.nomeFarmacia = nomeFarmacia;
	}

	public String getTelefoneFarmacia() {
		return telefoneFarmacia;
	}

	public void setTelefoneFarmacia(String telefoneFarmacia) {
		this.telefoneFarmacia = telefoneFarmacia;
	}

	public Double getValorCobrado() {
		return valorCobrado;
	}

	public void setValorCobrado(Double valorCobrado) {
		this.valorCobrado = valorCobrado;
	}

	public String getFotoFarmacia64() {
		return fotoFarmacia64;
	}

	public void setFotoFarmacia64(String fotoFarmacia64) {
		this.fotoFarmacia64 = fotoFarmacia64;
	}

	public Date getDataDenuncia() {
		return dataDenuncia;
	}

	public void setDataDenuncia(Date dataDenuncia) {
		this.dataDenuncia = dataDenuncia;
	}

	public String getValorPmcMinimo() {
		return valorPmcMinimo;
	}

	public void setValorPmcMinimo(String valorPmcMinimo) {
		this.valorPmcMinimo = valorPmcMinimo;
	}

	public String getValorPmcMaximo() {
		return valorPmcMaximo;
	}

	public void setValorPmcMaximo(String valorPmcMaximo) {
		this.valorPmcMaximo = valorPmcMaximo;
	}

	public Date getDataVencimentoDenuncia() {
		return dataVencimentoDenuncia;
	}

	public void setDataVencimentoDenuncia(Date dataVencimentoDenuncia) {
		this.dataVencimentoDenuncia = dataVencimentoDenuncia;
	}

	public Integer getAnoDenuncia() {
		return anoDenuncia;
	}

	public void setAnoDenuncia(Integer anoDenuncia) {
		this.anoDenuncia = anoDenuncia;
	}

	public Integer getMesDenuncia() {
		return mesDenuncia;
	}

	public void setMesDenuncia(Integer mesDenuncia) {
		this.mesDenuncia = mesDenuncia;
	}

	public Integer getDiaDenuncia() {
		return diaDenuncia;
	}

	public void setDiaDenuncia(Integer diaDenuncia) {
		this.diaDenuncia = diaDenuncia;
	}

	public Integer getAnoVencimentoDenuncia() {
		return anoVencimentoDenuncia;
	}

	public void setAnoVencimentoDenuncia(Integer anoVencimentoDenuncia) {
		this.anoVencimentoDenuncia = anoVencimentoDenuncia;
	}

	public Integer getMesVencimentoDenuncia() {
		return mesVencimentoDenuncia;
	}

	public void setMesVencimentoDenuncia(Integer mesVencimentoDenuncia) {
		this.mesVencimentoDenuncia = mesVencimentoDenuncia;
	}

	public Integer getDiaVencimentoDenuncia() {
		return diaVencimentoDenuncia;
	}

	public void setDiaVencimentoDenuncia(Integer diaVencimentoDenuncia) {
		this.diaVencimentoDenuncia = diaVencimentoDenuncia;
	}


	/**
	 * Builds one instance per child of the snapshot, in snapshot iteration order; a snapshot with
	 * no children yields an empty list. Each child value must be a map. A missing key leaves its
	 * field null, except for valorCobrado and the three date parts, whose absence throws
	 * NullPointerException.
	 */
	public static List<RemedioDenuncia> createLista(DataSnapshot dataSnapshot) {
		List<RemedioDenuncia> lista = new ArrayList<>();
		HashMap<String, Object> denuncia;
		RemedioDenuncia remedioDenuncia;
		Calendar data;
		for (DataSnapshot dados : dataSnapshot.getChildren()) {
			denuncia = (HashMap<String, Object>) dados.getValue();
			remedioDenuncia = new RemedioDenuncia();
			remedioDenuncia.setNomeRemedio((String) denuncia.get("nomeRemedio"));
			remedioDenuncia.setNomeFarmacia((String) denuncia.get("nomeFarmacia"));
			remedioDenuncia.setClasse((String) denuncia.get("classe"));
			remedioDenuncia.setCodigoBarra((String) denuncia.get("codigoBarra"));
			remedioDenuncia.setDescricao((String) denuncia.get("descricao"));
			remedioDenuncia.setFotoFarmacia64((String) denuncia.get("fotoFarmacia64"));
			remedioDenuncia.setLaboratorio((String) denuncia.get("laboratorio"));
			remedioDenuncia.setLatFarmacia((Double) denuncia.get("latFarmacia"));
			remedioDenuncia.setLngFarmacia((Double) denuncia.get("lngFarmacia"));
			remedioDenuncia.setPrincipioAtivo((String) denuncia.get("principioAtivo"));
			remedioDenuncia.setTelefoneFarmacia((String) denuncia.get("telefoneFarmacia"));
			// Going through toString accepts the stored number whether it is integral or decimal:
			// a stored 12 becomes "12" and then 12.0.
			remedioDenuncia.setValorCobrado(Double.parseDouble(denuncia.get("valorCobrado").toString()));
			remedioDenuncia.setValorPmcMinimo((String) denuncia.get("valorPmcMinimo"));
			remedioDenuncia.setValorPmcMaximo((String) denuncia.get("valorPmcMaximo"));

			// The calendar starts at the current instant, so the built date keeps the current time
			// of day. Calendar.MONTH is zero-based, so a stored mesDenuncia of 0 means January.
			data = Calendar.getInstance();
			data.set(Calendar.DAY_OF_MONTH, ((Long) denuncia.get("diaDenuncia")).intValue());
			data.set(Calendar.MONTH, ((Long) denuncia.get("mesDenuncia")).intValue());
			data.set(Calendar.YEAR, ((Long) denuncia.get("anoDenuncia")).intValue());
			// getTime returns the resolved instant; dataFutura is seeded from it, so adding a
			// month below leaves dataDenuncia unchanged.
			remedioDenuncia.setDataDenuncia(data.getTime());
			Calendar dataFutura = Calendar.getInstance();
			dataFutura.setTime(data.getTime());
			// Calendar.add clamps to the last day of the target month, so day 31 of month 0
			// becomes day 28 or 29 of month 1.
			dataFutura.add(Calendar.MONTH, 1);
			remedioDenuncia.setDataVencimentoDenuncia(dataFutura.getTime());
			lista.add(remedioDenuncia);
		}
		return lista;
	}

	/**
	 * Same field mapping and the same requirements on each child as createLista, plus a filter on
	 * the derived expiry date.
	 */
	public static List<RemedioDenuncia> createListaComRegra(DataSnapshot dataSnapshot) {
		List<RemedioDenuncia> lista = new ArrayList<>();
		HashMap<String, Object> denuncia;
		RemedioDenuncia remedioDenuncia;
		Calendar data;
		for (DataSnapshot dados : dataSnapshot.getChildren()) {
			denuncia = (HashMap<String, Object>) dados.getValue();
			remedioDenuncia = new RemedioDenuncia();
			remedioDenuncia.setNomeRemedio((String) denuncia.get("nomeRemedio"));
			remedioDenuncia.setNomeFarmacia((String) denuncia.get("nomeFarmacia"));
			remedioDenuncia.setClasse((String) denuncia.get("classe"));
			remedioDenuncia.setCodigoBarra((String) denuncia.get("codigoBarra"));
			remedioDenuncia.setDescricao((String) denuncia.get("descricao"));
			remedioDenuncia.setFotoFarmacia64((String) denuncia.get("fotoFarmacia64"));
			remedioDenuncia.setLaboratorio((String) denuncia.get("laboratorio"));
			remedioDenuncia.setLatFarmacia((Double) denuncia.get("latFarmacia"));
			remedioDenuncia.setLngFarmacia((Double) denuncia.get("lngFarmacia"));
			remedioDenuncia.setPrincipioAtivo((String) denuncia.get("principioAtivo"));
			remedioDenuncia.setTelefoneFarmacia((String) denuncia.get("telefoneFarmacia"));
			remedioDenuncia.setValorCobrado(Double.parseDouble(denuncia.get("valorCobrado").toString()));
			remedioDenuncia.setValorPmcMinimo((String) denuncia.get("valorPmcMinimo"));
			remedioDenuncia.setValorPmcMaximo((String) denuncia.get("valorPmcMaximo"));

			data = Calendar.getInstance();
			data.set(Calendar.DAY_OF_MONTH, ((Long) denuncia.get("diaDenuncia")).intValue());
			data.set(Calendar.MONTH, ((Long) denuncia.get("mesDenuncia")).intValue());
			data.set(Calendar.YEAR, ((Long) denuncia.get("anoDenuncia")).intValue());
			remedioDenuncia.setDataDenuncia(data.getTime());
			Calendar dataFutura = Calendar.getInstance();
			dataFutura.setTime(data.getTime());
			dataFutura.add(Calendar.MONTH, 1);
			remedioDenuncia.setDataVencimentoDenuncia(dataFutura.getTime());
			// only reports whose one-month validity has not yet expired
			Calendar hoje = Calendar.getInstance();
			// Both instants carry a time of day, and hoje is created after dataFutura's source, so
			// on the expiry day itself hoje is already not before it. Example: a report on day 10
			// with mesDenuncia 3 is kept through day 9 of month 4 and dropped from day 10 on.
			if (hoje.getTime().before(dataFutura.getTime())) {
				lista.add(remedioDenuncia);
			}
		}
		return lista;
	}


	@Override
	public int describeContents() {
		// Returns zero because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor field for field; only these Strings are
		// written.
		dest.writeString(codigoBarra);
		dest.writeString(nomeRemedio);
		dest.writeString(principioAtivo);
		dest.writeString(classe);
		dest.writeString(descricao);
		dest.writeString(Laboratorio);
		dest.writeString(valorPmcMinimo);
		dest.writeString(valorPmcMaximo);
		dest.writeString(nomeFarmacia);
		dest.writeString(telefoneFarmacia);
		dest.writeString(fotoFarmacia64);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel and to
	 * allocate arrays of them.
	 */
	public static final Creator<RemedioDenuncia> CREATOR = new Creator<RemedioDenuncia>() {
		@Override
		public RemedioDenuncia createFromParcel(Parcel in) {
			return new RemedioDenuncia(in);
		}

		@Override
		public RemedioDenuncia[] newArray(int size) {
			return new RemedioDenuncia[size];
		}
	};
}
