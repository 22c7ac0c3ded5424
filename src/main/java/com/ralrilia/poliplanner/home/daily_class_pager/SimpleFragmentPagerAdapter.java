package com.ralrilia.poliplanner.home.daily_class_pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.ClassesTime;
import com.ralrilia.poliplanner.pojo.HomeSection;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;

/**
 * Six day pages, Monday at 0 to Saturday at 5, each a DayFragment built from the sections' class
 * times.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context mContext = null;
    private int mPagesCount = 6;
    private ArrayList<DayFragment> mDays = null;
    private ArrayList<Section> mSections;

    public SimpleFragmentPagerAdapter(Context context, FragmentManager fm, ArrayList<Section> sections) {
        super(fm);
        mContext = context;
        mDays = new ArrayList<>();

        setFragments(sections, mDays);
    }

    /**
     * With no sections every day page starts empty.
     */
    public SimpleFragmentPagerAdapter(Context context, FragmentManager fm){
        this(context, fm,null);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 0: return mContext.getString(R.string.monday);
            case 1: return mContext.getString(R.string.tuesday);
            case 2: return mContext.getString(R.string.wednesday);
            case 3: return mContext.getString(R.string.thursday);
            case 4: return mContext.getString(R.string.friday);
            case 5: return mContext.getString(R.string.saturday);
            default: return null;
        }
    }

    /* Actualiza las secciones */
    public void actualizarFragments(ArrayList<Section> sections){
        setFragments(sections, mDays);
    }

    /* Asigna los fragmentos con las secciones adaptadas a las horas */
    private void setFragments(ArrayList<Section> sections, ArrayList<DayFragment> mDays){
        mSections = sections;
        // Iterar los dias de la semana
        for (int day = 0; day < mPagesCount; day++) {
            // Array de todas las clases de un dia
            ArrayList<HomeSection> classses = new ArrayList<>();

            // Iterar las secciones
            if(sections != null){
                // A section meeting several times in one day adds one entry per time.
                for (int i = 0; i < sections.size(); i++){
                    // Obtener data
                    Section section = sections.get(i);
                    // Verificar si este dia la clase se da
                    if(section.hasClassesAtDay(day)){
                        // Obtener nombre de la clase
                        String sectionName = section.getName();

                        // Iterar los tiempos de la clase en el dia dado
                        for (ClassesTime classesTime :
                                section.getClassesAtDay(day)) {
                            // Agregar Clase al horario del dia
                            HomeSection _class = new HomeSection(sectionName, classesTime);
                            classses.add(_class);
                            // Saturday Dates
                            if(day == Section.DAY_SATURDAY && section.hasOccasionallyClassesOnSaturdays())
                                _class.setDates(section.getDatesSaturdayClasses());
                        }
                    }
                }
            }

            // Si el fragment existe actualizarlo
            if(mDays.size() > day && mDays.get(day) != null)
                mDays.get(day).actualizarHorario(classses);
            else if (mDays.size() >= day)// Si la lista fue creada agregue el fragment
                mDays.add(DayFragment.newInstance(classses));
            else if(mDays.get(day) != null)// Si el fragment existe
                mDays.set(day, DayFragment.newInstance(classses));// Reemplazar fragment existente
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 5 have no page.
        return (position < 0 || position > 5)? null: mDays.get(position);
    }

    @Override
    public int getCount() {
        return mPagesCount;
    }
}
