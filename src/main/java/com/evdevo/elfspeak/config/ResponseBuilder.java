/*
 * Builds the same code/msg/data envelope, but nests data as a JSON object instead of a string.
 */
package com.evdevo.elfspeak.config;

import com.alibaba.fastjson.JSONObject;

public class ResponseBuilder {


    public static JSONObject buildResponse(JSONObject data, String errMessage, Integer code) {
        JSONObject resp = new JSONObject();
        resp.put("code", code);
        resp.put("msg", errMessage);
        resp.put("data", data);

        return resp;
    }


}
