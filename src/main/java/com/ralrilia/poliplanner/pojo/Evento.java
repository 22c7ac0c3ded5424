/*
 * Mutable holder for one calendar event. tipo selects exam or review, the two Date fields bound
 * its time, and examen links it to an Exam.
 */
package com.ralrilia.poliplanner.pojo;

import java.util.Date;

/**
 * An exam (tipo 1) or review (tipo 2) shown on the exams calendar and exported to the device
 * calendar. id is the device calendar's event id, null until exported.
 */
public class Evento {
    /**
     * Integer rather than int so that null can mean no device calendar event exists yet.
     */
    private Integer id;
    private int tipo;
    private String tituloEvento;
    private String nombreEvento;
    private String descripcion;
    private Date horaInicio;
    private Date horaFin;
    private Exam examen;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getTituloEvento() {
        return tituloEvento;
    }

    public void setTituloEvento(String tituloEvento) {
        this.tituloEvento = tituloEvento;
    }

    /**
     * An empty title counts as absent, the same as null, so callers can leave the title line out;
     * a review in CalendarExamsTest shows no title.
     */
    public boolean hasTituloEvento() {
        return tituloEvento != null && !tituloEvento.isEmpty();
    }

    public String getNombreEvento() {
        return nombreEvento;
    }

    public void setNombreEvento(String nombreEvento) {
        this.nombreEvento = nombreEvento;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Same rule as hasTituloEvento: both null and "" give false.
     */
    public boolean hasDescripcion() {
        return descripcion != null && !descripcion.isEmpty();
    }

    public Date getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(Date horaInicio) {
        this.horaInicio = horaInicio;
    }

    public Date getHoraFin() {
        return horaFin;
    }

    public void setHoraFin(Date horaFin) {
        this.horaFin = horaFin;
    }

    public Exam getExamen() {
        return examen;
    }

    public void setExamen(Exam examen) {
        this.examen = examen;
    }
}
