package br.com.melbetor.dr.remedio.activity.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melbetor.dr.remedio.R;

/**
 * Home screen with two tabs: index 0 home cards, index 1 the medicines in use.
 */
public class MainTabFragment extends BaseFragment {

    public static final String TAG = "MainTabFragment";

    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_tab, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The tabs live in the activity's fragment manager, so the home screen counts as three
        // fragments in MainMobileActivity.onBackPressed.
        viewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new InicioFragment() : new ListaRemedioUtilizadoFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Início" : "Meus Remédios";
            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    /**
     * When this screen is removed (back from a home screen opened over the reports list), its
     * tabs go too: left in the activity's manager, a later home screen would reuse them by tag,
     * still in the old pager, and show nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isRemoving()) {
            FragmentTransaction remocao = getFragmentManager().beginTransaction();
            for (Fragment aba : getFragmentManager().getFragments()) {
                if (aba.getId() == R.id.viewpager) {
                    remocao.remove(aba);
                }
            }
            remocao.commitAllowingStateLoss();
        }
    }

    public void trocarAba(int aba) {
        viewPager.setCurrentItem(aba);
    }
}
