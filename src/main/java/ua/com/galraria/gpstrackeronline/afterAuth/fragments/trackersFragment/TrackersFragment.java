/*
 * Lists the user's trackers page by page in a pull-to-refresh RecyclerView and hosts three hidden
 * child windows: tracker details, setup help and a search filter. onCreateView binds the API
 * client and local store, reads the user id from the controller's settings, and calls
 * configDesign, which wires the buttons and re-adds the child fragments after a short delay.
 * Loading starts in init, which runs from the filterInitialized callback; it fires three requests
 * whose answers all arrive in onResponse and are told apart by URI. The tracker list, icon list
 * and model list share the jsonArray field, and three flags decide when the shared busy indicator
 * is cleared.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters.TrackersAdapterList;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters.TrackersFilterOutput;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersCarRowClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersIconSizeInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersUpdated;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows.FragmentFullTracker;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows.FragmentHelpSetUpTracker;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows.FragmentTrackerFilter;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.PicassoCache;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class TrackersFragment extends Fragment implements my_api.OnRequestString,TrackersCarRowClicked,TrackersFilterOutput {
    public View rootView;
    public Context context;
    public TrackersAdapterList listAdapter;
    public RecyclerView recyclerView;
    public my_api my_api = new my_api();
    public my_db my_db = new my_db();
    /**
     * page counts from 1. The back and next handlers change it before requesting, and configPage
     * makes unclickable whichever button would leave the range.
     */
    private Integer page = 1;
    /**
     * It stays empty if reading the user settings throws, and in that case it is still sent as
     * user_id.
     */
    private String userId = "";
    private String searchb = "";
    public FragmentFullTracker fullTrackerView = new FragmentFullTracker();
    public FragmentHelpSetUpTracker fragmentHelpSetUpTracker = new FragmentHelpSetUpTracker();
    public FragmentTrackerFilter fragmentTrackerFilter = new FragmentTrackerFilter();
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * These flags track the three requests started by init(). The indicator is cleared when all
     * three have answered in the current round, or when a request fails (onErrorResponse).
     */
    private boolean imageTaken = false;
    private boolean modelTaken = false;
    private boolean trackersTaken = false;

    // Содержит последний полученный от сервера список
    JSONArray jsonArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_trackers,null);
        context = rootView.getContext();
        listAdapter = null;
        // Инициализируем базу и API

        my_db.init(context);
        my_api.init(context);
        my_api.ListenerOnRequestString(this);

        try {
            userId = AfterAuthController.controller.getUserSetting().getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        configDesign();

        // The indicator is turned on before any request. It is cleared once init's three requests
        // have all answered, or by an error response.
        AfterAuthController.controller.indicator(true);
        return rootView;
    }

    // функция обновляет список
    void updateRecycle(){
        // The adapter is built only once, from the first tracker-list response. Later calls reuse
        // it: they empty its jsonArray, notify it, and then assign the new array.
        if(listAdapter ==null){
            listAdapter = new TrackersAdapterList(context,jsonArray,this);
            recyclerView.setAdapter(listAdapter);
        }else{
            listAdapter.jsonArray = new JSONArray();
            listAdapter.notifyDataSetChanged();
            listAdapter.jsonArray = jsonArray;
        }
    }


    // Первоначальная инициализация данных
    void init(){
        AfterAuthController.controller.indicator(true);

        // проверяем доступ к интернету
        if(!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)){
            Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            // запускаем функцию еще раз через 3сек.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        init();
                    }
                }
            }, 3000);
        }
        // если есть подключение то выкачиваем данные
        else{

            // The flags are reset only on an attempt that has a network, so the indicator waits
            // for all three answers of this round.
            imageTaken = false;
            modelTaken = false;
            trackersTaken = false;

            // All three requests go through the same client. Each method adds its own parameters
            // and sends before the next one starts adding.
            getTrackersList();
            getTrackersModels();
            getTrackersIcon();

        }
    }

    // получаем список моделей трекеров
    void getTrackersModels(){
        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("key_api",GlobalVar.key_api);
        my_api.add_post_param("token",my_db.getString(MyDbKeys.token));
        my_api.send(GlobalVar.e_api_get_trackers_models,"str");
    }

    // получаем список иконок для трекеров
    void getTrackersIcon(){
        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("key_api",GlobalVar.key_api);
        my_api.add_post_param("token",my_db.getString(MyDbKeys.token));
        my_api.send(GlobalVar.e_api_get_trackers_images,"str");
    }

    // Функция отправляет запрос на получение списка трекеров
    void getTrackersList(){
        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("key_api",GlobalVar.key_api);
        my_api.add_post_param("token",my_db.getString(MyDbKeys.token));
        // Page size is fixed at 50 here, while configPage uses the limit sent back in the
        // response.
        my_api.add_post_param("page",page.toString());
        my_api.add_post_param("limit","50");
        my_api.add_post_param("user_id",userId);
        // The search text is read directly from the filter window's field, so that fragment's
        // editText must already be set whenever a list request is made.
        my_api.add_post_param("search",fragmentTrackerFilter.editText.getText().toString());
        my_api.send(GlobalVar.e_api_get_user_trackers,"str");
    }

    void configDesign(){

        recyclerView =rootView.findViewById(R.id.TrackersRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // listAdapter was just set to null in onCreateView, so no adapter is attached here;
        // updateRecycle installs one on the first list response.
        recyclerView.setAdapter(listAdapter);

        swipeRefreshLayout =  rootView.findViewById(R.id.TrackersSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh reloads only the current page of trackers. The spinner
                        // is stopped in onResponse or onErrorResponse.
                        getTrackersList();
                    }
                }
        );

        swipeRefreshLayout.setColorSchemeResources(
                R.color.mainColor,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
        );


        reloadFragments();

        //кнопка для показа меню
        rootView.findViewById(R.id.TrackersMenuBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AfterAuthController.controller.menu.show();
            }
        });

        // создание нового трекера
        rootView.findViewById(R.id.TrackersAddButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fullTrackerView.createTracker();
                fullTrackerView.show();
            }
        });

        // листание страницы вернуться
        rootView.findViewById(R.id.TrackersBackPageBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // configPage makes this button unclickable on page 1, so this handler cannot move
                // page below 1.
                page = page - 1;
                getTrackersList();
            }
        });

        // листание страницы вперед
        rootView.findViewById(R.id.TrackersNextPageBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page = page + 1;
                getTrackersList();
            }
        });

        rootView.findViewById(R.id.TrackersFilterBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentTrackerFilter.show();
            }
        });

    }

    // этой функцией удаляем/создаем фрагменты которые мы используем
    public void reloadFragments(){

        // если фрагменты созданы удаляем их
        for(int i = 0; i< AfterAuthController.controller.getSupportFragmentManager().getFragments().size(); i++){
            if(AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i)==fullTrackerView){
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fullTrackerView).commit();
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fragmentHelpSetUpTracker).commit();
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fragmentTrackerFilter).commit();
            }
        }

        // добавляем фрагменты через 100мс.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                addFragments();
            }
        }, 100);

    }

    // добавляет фрагменты
    void addFragments(){

        // Registers this fragment to receive filterConfirmed and filterInitialized from the filter
        // window.
        fragmentTrackerFilter.output = this;

        // Видимый трекер
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackersFrameLayout,fullTrackerView).commit();

        fullTrackerView.iconSizeInitialized = new TrackersIconSizeInitialized(){
            @Override
            public void iconSizeInitialized() {
            }
        };

        // When the details window asks for an update, the list reloads. trackerNeedHelp also opens
        // the setup help for the given serial number.
        fullTrackerView.trackersList = new TrackersUpdated(){
            @Override
            public void trackersNeedUpdate() {
                getTrackersList();
            }
            @Override
            public void trackerNeedHelp(String sn) {
                getTrackersList();
                helpClicked(sn);
            }
        };

        // Each window is added and then hidden in separate transactions, so it exists but stays
        // invisible until its show method is called.
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fullTrackerView).commit();

        // подсказка как надо подключить трекер
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackersFrameLayout,fragmentHelpSetUpTracker).commit();
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fragmentHelpSetUpTracker).commit();

        // фильтер трекера
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackersFrameLayout,fragmentTrackerFilter).commit();
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fragmentTrackerFilter).commit();

    }

    // Настройка страниц
    private void configPage(Integer page,Integer total_rows, Integer limit){
        ImageView TrackersBackPageBut = rootView.findViewById(R.id.TrackersBackPageBut);
        ImageView TrackersNextPageBut = rootView.findViewById(R.id.TrackersNextPageBut);
        TextView TrackersPageTitle = rootView.findViewById(R.id.TrackersPageTitle);

        // Example: total_rows 120 with limit 50 gives 2.4 pages. On page 2, 2 < 2.4 enables the
        // next button, and after ceil the title reads page 2 of 3.
        Float pageCount = new Float(total_rows)/new Float(limit);

        // кнопка назад
        if(page>1){
            TrackersBackPageBut.setClickable(true);
            TrackersBackPageBut.setColorFilter(getResources().getColor(R.color.mainColor));
        }else{
            TrackersBackPageBut.setClickable(false);
            TrackersBackPageBut.setColorFilter(Color.BLACK);
        }

        // кнопка вперед
        if(new Float(page)<pageCount){
            TrackersNextPageBut.setClickable(true);
            TrackersNextPageBut.setColorFilter(getResources().getColor(R.color.mainColor));
        }else{
            TrackersNextPageBut.setClickable(false);
            TrackersNextPageBut.setColorFilter(Color.BLACK);
        }

        // сообщение для страницы
        String messege = ""+(int) Math.ceil(pageCount);
        // With no rows pageCount is 0, which gives "0". It is shown as 1, so the title reads page
        // 1 of 1.
        if(messege.equals("0")){
            messege="1";
        }

        TrackersPageTitle.setText(getString(R.string.page)+" "+page+" "+getString(R.string.of)+" "+messege);
    }

    // получаем ответы от сервера
    @Override
    public void onResponse(JSONObject response, String URI) {
        swipeRefreshLayout.setRefreshing(false);
        JSONObject result;

        // проверяем на ошибки
        try {
            // A status of 1 marks an error: code 401 logs the user out, and any other code shows
            // the server message. Returning here skips the flag updates, so this response does not
            // clear the indicator.
            if(response.getInt("status")==1){
                if(response.getInt("code")==401){
                    AfterAuthController.controller.logout();
                }else{
                    Toast.showMsg(context,response.getString("message"));
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // получаем список трекеров
            if(URI.equals(GlobalVar.e_api_get_user_trackers)){
                // The flag is set before parsing, so it stays set even if the body lacks the
                // expected keys.
                trackersTaken = true;

                result = response.getJSONObject("result");
                jsonArray =result.getJSONArray("rows");

                // An empty page still goes through configPage and updateRecycle, so the title and
                // the list show the empty result.
                if(jsonArray.length()==0){
                    Toast.showMsg(getContext(),getString(R.string.noDataWithThisParam));
                }

                // настраиваем листание страниц
                configPage(
                        result.getJSONObject("params").getInt("page"),
                        result.getInt("total_rows"),
                        result.getJSONObject("params").getInt("limit")
                );

                updateRecycle();

                if(jsonArray.length()>0){
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }

            }

            Log.d(GlobalVar.TAG,"OnResponse URI "+URI);
            Log.d(GlobalVar.TAG,"response "+response);


            // Получаем список иконок для трекеров
            if (URI.equals(GlobalVar.e_api_get_trackers_images)){
                imageTaken = true;
                jsonArray =response.getJSONArray("result");
                // Загружаем все иконки в кеш
                for(int i=0;i<jsonArray.length();i++){
                    PicassoCache.getPicassoInstance(getContext())
                            .load(GlobalVar.domain + "media/map_icons/" +jsonArray.get(i)+".png")
                            .fetch();
                }
                fullTrackerView.fragmentIconList.jsonArray = jsonArray;
                fullTrackerView.fragmentIconList.updateRecycle();
            }

            // Получаем список моделей для трекеров
            if(URI.equals(GlobalVar.e_api_get_trackers_models)){
                modelTaken = true;
                jsonArray =response.getJSONArray("result");
                // The model list replaces the details window's model picker data, which is then
                // redrawn.
                fullTrackerView.fragmentModelsList.jsonArray = jsonArray;
                fullTrackerView.fragmentModelsList.updateRecycle();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // если скачали все данные то убираем индикатор
        if(modelTaken && trackersTaken && imageTaken){
            AfterAuthController.controller.indicator(false);
        }
    }

    // функция вызывается когда трекер нажат из списка
    @Override
    public void carClicked(JSONObject itemOBJ) {
        // Loads the tapped row's object into the details window before showing it.
        fullTrackerView.updateTracker(itemOBJ);
        fullTrackerView.show();
    }

    // нажали на помощь трекеров
    @Override
    public void helpClicked(String sn) {
        fragmentHelpSetUpTracker.setSn(sn);
        fragmentHelpSetUpTracker.show();
    }

    // нажали на фильтр
    @Override
    public void filterConfirmed() {
        // Both branches reset page to 1, so a new search starts on the first page. The search text
        // itself is read inside getTrackersList.
        if(fragmentTrackerFilter.editText.getText().toString().equals("")){
            searchb = "1";
            page = 1;
            getTrackersList();
            searchb = "";
        }else{
            page = 1;
            getTrackersList();
        }
    }

    // первоначально инициализируем данные
    @Override
    public void filterInitialized() {
        init();
    }

    // получаем ошибки
    @Override
    public void onErrorResponse() {
        swipeRefreshLayout.setRefreshing(false);
        // The indicator is cleared on any failure, even if other requests of the round are still
        // pending. The flags are left unchanged.
        AfterAuthController.controller.indicator(false);
        Toast.showMsg(context, context.getString(R.string.texnicalError));
    }
}
