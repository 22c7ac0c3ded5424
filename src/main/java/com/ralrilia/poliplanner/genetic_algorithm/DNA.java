package com.ralrilia.poliplanner.genetic_algorithm;

import android.content.Context;

import com.ralrilia.poliplanner.pojo.ClassesTime;
import com.ralrilia.poliplanner.pojo.Exam;
import com.ralrilia.poliplanner.pojo.NormalClass;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DNA {

    static ArrayList<ArrayList<Section>> allSubjects;

    //La cantidad de materias (codigosUnicos) quiere decir la cantidad de Lista de secciones.
    private ArrayList<Section> genes; //Cada elemento del Array list es una seccion de una determinada materia (codigo), seleccionada al azar.

    private float fitness;
    private Context context;

    //Constructor
    public DNA(Context context) {
        this.context = context;

        //Capacidad inicial igual a la cantidad de materias.
        genes = new ArrayList<Section>(allSubjects.size());

        // Gene i is always drawn from allSubjects.get(i), and mutate relies on that alignment. A
        // subject with no sections makes get(0) throw.
        for (ArrayList<Section> section : allSubjects) {
            // This picks a random section of the subject.
            //section.size() indica la cantidad de Secciones que tiene la materia.
            int randomPos = (int) (Math.random() * section.size());
            Section randomClass = section.get(randomPos);
            genes.add(randomClass);
        }
    }

    //El parametro flag no tiene ninguna utilidad, solo distingue este constructor del de arriba.
    //Crea un DNA con genes vacios, que se llenan en el crossover.
    private DNA(Context context, int flag) {
        this.context = context;

        genes = new ArrayList<Section>(allSubjects.size());
    }

    //Calcula el Fitness (la calificacion del horario) de este DNA.
    void fitness() {
        //Este metodo obtiene la calificacion del horario.
        float score = 1000;

        score = getScheduleScore(score);
        score = getExamScore(score);

        // Cubing widens the gaps between schedules: a score of 1000 gives 1e9, while 1010 gives
        // about 1.03e9. The int cast saturates at Integer.MAX_VALUE, so every score above 1290
        // ends with the same fitness. A negative score stays negative.
        score = (int) Math.pow(score, 3);

        fitness = score + 0.01f;        // This stops it from becoming absolutely zero
    }

    DNA crossover(DNA partner) {

        //Este contructor solo se usa dentro de esta Clase.
        DNA child = new DNA(context, 0);

        //Crossover ONE POINT
        int midpoint = (int) (Math.random() * genes.size());

        // Genes up to and including midpoint come from partner and the rest come from this DNA, so
        // gene 0 is always the partner's. The child holds the same Section references as its
        // parents.
        for (int i = 0; i < genes.size(); i++) {
            if (i > midpoint) {
                child.genes.add(genes.get(i));
            } else {
                child.genes.add(partner.genes.get(i));
            }
        }

        return child;
    }

    /**
     * Probabilidad de que un Cromosoma (offspring) pueda mutar.
     */
    void mutate(float mutationRate) {
        for (int i = 0; i < genes.size(); i++) {
            if (Math.random() < mutationRate) {
                // A mutated gene is redrawn from the same subject's list, so index i stays tied to
                // its subject.
                List<Section> list = allSubjects.get(i);
                int randomPos = (int) (Math.random() * list.size());
                genes.set(i, (list.get(randomPos)));
            }
        }
    }

    private int dateDifferenceInMinutes(Date date1, Date date2) {
        long differenceInMillis = date1.getTime() - date2.getTime(); // If the value is negative means that date2 is bigger than date1; contrary to this, if the value is positive means that date1 is bigger than date2.
        // toMinutes truncates toward zero: 89 seconds becomes 1 and -89 seconds becomes -1.
        long differenceInMinutes = TimeUnit.MILLISECONDS.toMinutes(differenceInMillis);
        return (int) differenceInMinutes;
    }

    private List<List<ClassesTime>> getSortedClassesTimeByDailySchedule() {
        List<List<ClassesTime>> classesTime;
        classesTime = new ArrayList<List<ClassesTime>>(Section.TOTAL_DAYS);
        for (int i = 0; i < Section.TOTAL_DAYS; i++) {
            classesTime.add(new ArrayList<ClassesTime>());
        }

        for (int i = 0; i < genes.size(); i++) {
            Section section = genes.get(i);
            for (int j = 0; j < Section.TOTAL_DAYS; j++) {

                // Saturday is skipped for sections whose Saturday classes are only occasional.
                if (j == Section.DAY_SATURDAY && section.hasOccasionallyClassesOnSaturdays()) {
                    continue;
                }

                if (section.hasNormalClassAtDay(j)) {
                    ArrayList<NormalClass> normalClasses = section.getNormalClassAtDay(j);
                    // These ClassesTime objects belong to the Section, which several DNA can
                    // share. Each time any individual is scored, this flag is overwritten.
                    for (int k = 0; k < normalClasses.size(); k++) {
                        //A fin de que solo se tome en cuenta el horario de las clases cuando no hay conflictos
                        normalClasses.get(k).setWillAttend(section.willAttend());
                    }
                    classesTime.get(j).addAll(normalClasses);
                }
                if (section.hasLabClassAtDay(j)) {
                    //A fin de que solo se tome en cuenta el horario de las clases cuando no hay conflictos
                    section.getLabClassesAtDay(j).setWillAttend(section.willAttend());
                    classesTime.get(j).add(section.getLabClassesAtDay(j));
                }
            }
        }

        for (int i = 0; i < Section.TOTAL_DAYS; i++) {
            Collections.sort(classesTime.get(i), new Comparator<ClassesTime>() {
                @Override
                public int compare(ClassesTime o1, ClassesTime o2) {
                    // Descending order by finish time, 0 if they are the same
                    int difference = dateDifferenceInMinutes(o1.getFinishTime(), o2.getFinishTime());
                    return difference > 0 ? -1 : (difference < 0 ? 1 : 0);
                }
            });
        }

        return classesTime;
    }

    private float getScheduleScore(float score) {

        List<List<ClassesTime>> schedule;

        schedule = getSortedClassesTimeByDailySchedule();

        for (int i = 0; i < schedule.size(); i++) {
            List<ClassesTime> daySchedule = schedule.get(i);

            // A day with a single class adds 1, and an empty day adds nothing.
            if (daySchedule.size() == 1) {
                score += 1;
                continue;
            }

            // Days are sorted by descending finish time, so entry j+1 ends no later than entry j.
            // The gap is j's start minus j+1's finish. A gap of 0 to 15 minutes earns 5, and a
            // 45-minute gap between two attended classes costs 45/15 = 3.
            for (int j = 0; j < daySchedule.size() - 1; j++) {

                Date d1 = daySchedule.get(j).getStartTime();
                Date d2 = daySchedule.get(j + 1).getFinishTime();

                int differenceInMinuits = dateDifferenceInMinutes(d1, d2);

                if (differenceInMinuits >= 0 && differenceInMinuits <= 15) {
                    score += 5;
                } else if (differenceInMinuits > 15) {
                    if (daySchedule.get(j).willAttend() && daySchedule.get(j + 1).willAttend()) {
                        score -= differenceInMinuits / 15.0f;
                    } else {
                        // When either class is not attended, the pair adds 2 whatever the gap.
                        score += 2;
                    }
                } else if (differenceInMinuits < 0) {
                    if (daySchedule.get(j).willAttend() && daySchedule.get(j + 1).willAttend()) {
                        // An overlap of -20 minutes between attended classes adds -20/15 - 10 =
                        // -11, because integer division truncates toward zero.
                        score += (differenceInMinuits / 15) - 10;
                    } else {
                        score += 2;
                    }
                }

            }
        }

        return score;
    }

    private float getExamScore(float score) {

        ArrayList<ArrayList<Exam>> examsByType;

        examsByType = getExamsByType();

        for (ArrayList<Exam> exams : examsByType) {
            // Each list is sorted by date, so only neighbouring exams are compared. A list with 0
            // or 1 exam skips the loop.
            for (int i = 0; i < exams.size() - 1; i++) {
                Date date1 = exams.get(i).getDate();
                Date date2 = exams.get(i + 1).getDate();

                Calendar cal1 = Calendar.getInstance(Locale.ENGLISH);
                Calendar cal2 = Calendar.getInstance(Locale.ENGLISH);
                cal1.setTime(date1);
                cal2.setTime(date2);

                int hour1 = cal1.get(Calendar.HOUR_OF_DAY);
                int minute1 = cal1.get(Calendar.MINUTE);
                int month1 = cal1.get(Calendar.MONTH);
                int day1 = cal1.get(Calendar.DAY_OF_MONTH);

                int hour2 = cal2.get(Calendar.HOUR_OF_DAY);
                int minute2 = cal2.get(Calendar.MINUTE);
                int month2 = cal2.get(Calendar.MONTH);
                int day2 = cal2.get(Calendar.DAY_OF_MONTH);

                // Year and seconds are ignored. Each pair that matches on month, day, hour and
                // minute costs 200.
                if (month1 == month2 && day1 == day2 && hour1 == hour2 && minute1 == minute2) {
                    score -= 200;
                }
            }
        }

        return score;
    }

    private ArrayList<ArrayList<Exam>> getExamsByType() {
        ArrayList<ArrayList<Exam>> examsByType = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            examsByType.add(new ArrayList<Exam>());
        }

        for (Section section : genes) {
            for (int i = 0; i < 4; i++) {
                if (section.hasExam(i)) {
                    examsByType.get(i).add(section.getExam(i));
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            ArrayList<Exam> exams = examsByType.get(i);

            Collections.sort(exams, new Comparator<Exam>() {
                @Override
                public int compare(Exam o1, Exam o2) {
                    return o1.getDate().compareTo(o2.getDate());
                }
            });
        }

        return examsByType;
    }

    public float getFitness() {
        return fitness;
    }

    public ArrayList<Section> getGenes() {
        return genes;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DNA) {
            DNA newSchedule = (DNA) obj;
            // Two DNA are equal when they hold equal sections in the same order. Population relies
            // on this to keep its best schedules distinct.
            return genes.equals(newSchedule.genes);
        }
        return false;
    }
}
