/*
 * Records a credential id sent by the client and returns it later. A POST stores the raw
 * comma-separated string in the session under moCredId and in static fields, along with its parsed
 * integer array. A GET reads moCredId from an existing session and returns it as credId in JSON.
 * The static fields are shared by every request and session, so each POST overwrites them for all
 * callers.
 */
package com.lanvirio.twofactor.crowd.webauthn.servlets;

import com.atlassian.json.jsonorg.JSONObject;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoMakeCredentials extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoMakeCredentials.class);
    private static int[] arr;
    private static String strArr;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try{
            JSONObject result = new JSONObject();
            jakarta.servlet.http.HttpSession session = request.getSession(false);
            // getSession(false) does not create a session, and with none, null is passed for
            // credId.
            result.put("credId",session != null ? session.getAttribute("moCredId") : null);

            getArr();
            sendSuccessResponse(result.toString(),response);

        }catch (Exception e) {
            LOGGER.error("An error occurred while fetching groups :" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        JSONObject result = new JSONObject();
        String s = request.getParameter("credentialId");
        setStrArr(s);
        request.getSession().setAttribute("moCredId", s);
        // For example, "3,-7,120" gives {3, -7, 120}. An empty item or a non-number makes parseInt
        // throw after the string has already been stored.
        String[] items = s.split(",");
        int[] ar = new int[items.length];
        for (int i=0;i< items.length;i++){
            ar[i] = Integer.parseInt(items[i]);
        }
        LOGGER.debug("In post request successfully");
        setArr(ar);
        sendSuccessResponse(result.toString(),response);

    }


    /**
     * Writes the body only when result is non-null, then closes the stream, which ends the
     * response.
     */
    private void sendSuccessResponse(String result,HttpServletResponse resp) throws IOException {

        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    public static int[] getArr() {
        return arr;
    }

    public static void setArr(int[] arr) {
        MoMakeCredentials.arr = arr;
    }

    public static String getStrArr() {
        return strArr;
    }

    public static void setStrArr(String strArr) {
        MoMakeCredentials.strArr = strArr;
    }
}
