/*
 * Builds one GET URL for the stats server and sends it once through VolleyHttpClient with caching
 * turned off. The URL carries a person's gender, age and glass values, the device OS level, model,
 * hardware name, both CPU ABIs and two ScreenUtils identifiers.
 */
package com.qihoo.gallery.facedetect;

import com.qihoo.gallery.config.Servers;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ScreenUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

class LogMyselfTask implements Runnable{
    final PersonModel person;
    final FaceDataManager host;

    LogMyselfTask(FaceDataManager host, PersonModel person){
        this.host=host;
        this.person=person;
    }

    @Override
    public void run() {
        StringBuilder sb = new StringBuilder();
            sb.append(Servers.stats()).append("/helper/service.htm?service=selfieinfo");
            sb.append("&gender=").append(person.gender);
            sb.append("&age=").append(person.age);
            sb.append("&glass=").append(person.glass);
            sb.append("&os=").append(Build.VERSION.SDK_INT);
            // Device strings are URL-encoded because they may contain spaces or symbols, while the
            // numeric person and OS fields are appended as they are.
            sb.append("&md=").append(URLEncoder.encode(Build.MODEL));
            sb.append("&cpu=").append(URLEncoder.encode(ScreenUtils.getHardwareName(AppContext.getAppContext())));
            sb.append("&ca1=").append(URLEncoder.encode(Build.CPU_ABI));
            sb.append("&ca2=").append(URLEncoder.encode(Build.CPU_ABI2));
            sb.append("&m=").append(ScreenUtils.getImeiMd5(AppContext.getAppContext()));
            // The log line is written before m2 is appended, so the logged URL ends at the m
            // parameter.
            Logger.debug("FaceDataManager", "logMyself url = " + sb.toString());
            sb.append("&m2=").append(ScreenUtils.getImei(AppContext.getAppContext()));
        // 0 is the GET method
        Request request=new JsonObjectRequest(0, sb.toString(), (JSONObject) null, null, null);
        request.setShouldCache(false);
        // The tag lets Volley find or cancel this request together with others that carry the same
        // tag.
        Object tag = "FaceFileManager";
        request.setTag(tag);
        JSONObject response = (JSONObject) VolleyHttpClient.getInstance().executeForJson(request);

    }
}
