/*
 * Sends two form-encoded requests, each carrying a single id, and reports the outcome only by
 * posting a CatchMessage on the default EventBus, so callers subscribe to results instead of
 * receiving a return value. Both methods follow the same flow. The response body is first parsed
 * as a raw ResultModel just to read state. Only when state is 1 is it parsed again with the full
 * generic type, so that data holds RecordModel objects. The msg string is all that separates
 * success, failure and the two requests, and failure messages carry no data.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.CatchMessage;
import com.meltetor.dolly.model.RecordModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class CatchHttp {

    /**
     * Returns before the request finishes. Inside the callback, the name id means the callback's
     * int request id, which hides this String parameter.
     */
    public void  catch_record_post(String id){
        String url = "http://api.dolly.example:8989/index.php/zww/Room/grad_recode.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("id", id)
                .build();
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                CatchMessage<List<RecordModel>> catchMessage = new CatchMessage<List<RecordModel>>();
                catchMessage.msg = "wawa_error";
                EventBus.getDefault().post(catchMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                // The raw type is enough to read state. Gson would fill the untyped data field
                // with generic maps and lists, which is why the typed parse below is needed.
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                // A malformed body is caught and logged, and resultModel stays null, which sends
                // it to the wawa_error branch.
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                CatchMessage<List<RecordModel>> catchMessage = new CatchMessage<List<RecordModel>>();
                // Only state 1 is success. For example, a body with state 0 posts wawa_error with
                // data unset.
                if (resultModel != null && resultModel.state==1){
                    Type listType = new TypeToken<ResultModel<List<RecordModel>>>(){}.getType();
                    ResultModel<List<RecordModel>> data_resultModel = gson.fromJson(response,listType);
                    catchMessage.data = data_resultModel.data;
                    catchMessage.msg = "catch_success";
                    EventBus.getDefault().post(catchMessage);
                } else {
                    catchMessage.msg = "wawa_error";
                    EventBus.getDefault().post(catchMessage);
                }
            }
        });
    }

    /**
     * Same flow as catch_record_post against another endpoint, with its own tags
     * list_catch_success and list_catch_erroe.
     */
    public void  list_catch(String id){
        String url = "http://api.dolly.example:8989/index.php/zww/Room/grab_list.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("id", id)
                .build();
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                CatchMessage<List<RecordModel>> catchMessage = new CatchMessage<List<RecordModel>>();
                catchMessage.msg = "list_catch_erroe";
                EventBus.getDefault().post(catchMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                CatchMessage<List<RecordModel>> catchMessage = new CatchMessage<List<RecordModel>>();
                if (resultModel != null && resultModel.state==1){
                    Type listType = new TypeToken<ResultModel<List<RecordModel>>>(){}.getType();
                    ResultModel<List<RecordModel>> data_resultModel = gson.fromJson(response,listType);
                    catchMessage.data = data_resultModel.data;
                    catchMessage.msg = "list_catch_success";
                    EventBus.getDefault().post(catchMessage);
                } else {
                    catchMessage.msg = "list_catch_erroe";
                    EventBus.getDefault().post(catchMessage);
                }
            }
        });
    }




}
