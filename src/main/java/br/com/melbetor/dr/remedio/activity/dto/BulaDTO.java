/*
 * Holds one leaflet record made of six strings read from Firebase. createListaRemedioBula builds
 * one instance per child of a DataSnapshot by reading that child's map values. The paciente and
 * profissional strings hold two parts joined by ';', which the Id1 and Id2 getters split apart.
 */
package br.com.melbetor.dr.remedio.activity.dto;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BulaDTO implements Serializable {
    private String data;
    private String empresa;
    private String expediente;
    private String medicamento;
    private String paciente;
    private String profissional;

    public String getData(){
        return this.data;
    }

    public void setData(String Data){
        this.data = Data;
    }

    public String getEmpresa(){
        return this.empresa;
    }

    public void setEmpresa(String Empresa){
        this.empresa = Empresa;
    }

    public String getExpediente(){
        return this.expediente;
    }

    public void setExpediente(String Expediente){
        this.expediente = Expediente;
    }

    public String getMedicamento(){
        return this.medicamento;
    }

    public void setMedicamento(String Medicamento){
        this.medicamento = Medicamento;
    }

    public String getPaciente(){
        return this.paciente;
    }

    /**
     * Returns the text before the first ';', so "a;b" gives "a". If paciente was never set, this
     * throws NullPointerException.
     */
    public String getPacienteId1(){
        return paciente.split(";")[0];
    }

    /**
     * Returns the second ';' segment, so "a;b" gives "b". A value with no ';' throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getPacienteId2(){
        return paciente.split(";")[1];
    }

    public void setPaciente(String Paciente){
        this.paciente = Paciente;
    }

    public String getProfissional(){
        return this.profissional;
    }

    /**
     * Splits profissional the same way paciente is split above.
     */
    public String getProfissionalId1(){
        return profissional.split(";")[0];
    }

    public String getProfissionalId2(){
        return profissional.split(";")[1];
    }

    public void setProfissional(String Profissional){
        this.profissional = Profissional;
    }

    /**
     * Monta a lista de bulas a partir dos filhos do snapshot do Firebase.
     */
    public static List<BulaDTO> createListaRemedioBula(DataSnapshot dataSnapshot) {
        List<BulaDTO> lista = new ArrayList();

        // A null snapshot produces an empty list instead of an exception.
        if (dataSnapshot != null && dataSnapshot.getChildren() != null){
            Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
            while (iterator.hasNext()) {
                // Each child's value must be a HashMap, or the cast throws ClassCastException.
                HashMap bulaMap = (HashMap) iterator.next().getValue();
                BulaDTO dto = new BulaDTO();

                dto.setData((String) bulaMap.get("Data"));
                dto.setEmpresa((String) bulaMap.get("Empresa"));
                dto.setExpediente((String) bulaMap.get("Expediente"));
                dto.setMedicamento((String) bulaMap.get("Medicamento"));
                // Map lookups are case-sensitive. These two keys are lower-case while the four
                // above are capitalized, and a key that is absent leaves its field null.
                dto.setPaciente((String) bulaMap.get("paciente"));
                dto.setProfissional((String) bulaMap.get("profissional"));

                lista.add(dto);
            }
        }

        return lista;
    }
}
