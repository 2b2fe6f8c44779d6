package com.edu.uoc.gestionsat;

/**
 * A row of the Articulo table: an article brought in for repair. The SDK fills the fields by
 * their names, which are the column names, and saves the columns through the getters.
 * objectId lets a save update the row the object was loaded from.
 */
public class Articulo {
    private String objectId,numSeg,fecha,nombre,cliente,descripcionAv,descripcionRep,url;
    private Boolean reparado;

    public String getObjectId() {
        return objectId;
    }

    public String getNumSeg() {
        return numSeg;
    }

    public String getFecha() {
        return fecha;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getDescripcionAv() {
        return descripcionAv;
    }

    public void setDescripcionAv(String descripcionAv) {
        this.descripcionAv = descripcionAv;
    }

    public String getDescripcionRep() {
        return descripcionRep;
    }

    public void setDescripcionRep(String descripcionRep) {
        this.descripcionRep = descripcionRep;
    }

    // getReparado rather than isReparado: the SDK saves only get... properties.
    public Boolean getReparado() {
        return reparado;
    }

    public void setReparado(Boolean reparado) {
        this.reparado = reparado;
    }

    public String getUrl() {
        return url;
    }
}
