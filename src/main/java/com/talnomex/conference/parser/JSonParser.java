/*
 * Turns raw backend responses for a conference app into model objects and keeps disk copies of
 * many of them. Most parsers convert the bytes to text through WebServiceClient, check the success
 * flag with isValid and read the data member. On any exception they log it and return null, -1, 0,
 * false or an empty object, depending on the method. Several parsers also publish their result
 * into static state on App and write the raw bytes under SDCardUtil's content directory,
 * registering each file with SDCardManager. Session, event info, feedback, news and slide deck
 * parsing first compare a version with a PreferencesUtil value, and when it matches and a cached
 * file exists they parse that file instead. The FromFile readers at the end feed cached bytes back
 * through the same parsers.
 */
package com.talnomex.conference.parser;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.IOUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardManager;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Contact;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.ForumMessage;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.conference.model.Sponsor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so instances share nothing among themselves; the only shared state is what
 * the methods write into App, PreferencesUtil and the content directory.
 */
public class JSonParser
{

    /**
     * check if in JSON Object is error or not
     */
    public boolean isValid(String result)
    {
        // Returns true only when the text parses as a JSON object whose success member reads as
        // the integer 1; org.json's getInt also accepts the string "1" or the number 1.0. Any
        // other value, a missing member or text that is not JSON gives false.
        boolean success = true;
        JSONObject jResult;
        try
        {
            jResult = new JSONObject(result);
            int ok = jResult.getInt("success");
            // When success is not 1, the error object is also looked up. The result is false
            // whether or not it is found; an absent one only adds a logged stack trace.
            if (ok != 1)
            {
                success = false;
                jResult.getJSONObject("error");
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Builds an Err from error.code and error.message when success is not 1. Null comes back for a
     * successful response and also for text that fails to parse or lacks any of those members, so
     * null alone does not prove success; isValid tells those cases apart.
     */
    public Err isError(String result)
    {
        Err error = null;
        JSONObject jResult;
        try
        {
            jResult = new JSONObject(result);
            int ok = jResult.getInt("success");
            // For example, success 0 with an error object holding code 5 and a message yields an
            // Err with code 5. Success 0 with no error object yields null, the same as success 1.
            if (ok != 1)
            {
                JSONObject jError = jResult.getJSONObject("error");
                String message = jError.getString("message");
                int code = jError.getInt("code");
                error = new Err(code, message);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            error = null;
        }
        return error;
    }

    /**
     * Byte form of isError. It converts the bytes with WebServiceClient.convertResponseToString
     * and delegates to the text form. It also gives null when that conversion reports an
     * unsupported encoding.
     */
    public Err isError(byte[] result)
    {
        Err error = null;
        String resultString;
        try
        {
            resultString = WebServiceClient.convertResponseToString(result);
            error = isError(resultString);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            error = null;
        }
        return error;
    }

    /**
     * Byte form of isValid with the same rule, success equal to 1. It gives false when the bytes
     * cannot be converted to text or do not parse.
     */
    public boolean isValid(byte[] result)
    {
        boolean ok = true;
        String resultString;
        try
        {
            JSONObject jResult;
            resultString = WebServiceClient.convertResponseToString(result);

            jResult = new JSONObject(resultString);
            ok = jResult.getInt("success") == 1;
            // As in the text form, a missing error object only logs; ok is already false.
            if (!ok)
            {
                jResult.getJSONObject("error");
            }

        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            ok = false;
        } catch (JSONException e)
        {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Reads error.code and error.message whatever the success flag says, so calling it on a
     * successful response just finds no error object. A ConnectionError is always returned. When
     * conversion or parsing fails, or the error object is missing, it keeps what its constructor
     * set.
     */
    public ConnectionError getError(byte[] result)
    {
        ConnectionError error = new ConnectionError();
        String resultString;
        try
        {
            JSONObject jResult;
            resultString = WebServiceClient.convertResponseToString(result);

            jResult = new JSONObject(resultString);
            JSONObject jError = jResult.getJSONObject("error");
            // The code is set before the message is read, so a response with a code but no message
            // returns an error carrying that code and the constructor's message.
            error.setCode(jError.getInt("code"));
            error.setMessage(jError.getString("message"));

        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return error;
    }

    /**
     * Takes plain JSON text rather than bytes and reads data.use; only the value 1 gives true.
     * Text that does not parse, lacks data or use, or holds a non-number there gives false. Unlike
     * the byte parsers, no success flag is checked.
     */
    public boolean usePin(String result)
    {
        boolean usePin = true;
        String resultString;
        resultString = result;
        System.err.println("resultString: " + resultString);
        try
        {
            JSONObject jResult;

            jResult = new JSONObject(resultString);
            JSONObject data = jResult.getJSONObject("data");
            int use = data.getInt("use");
            usePin = use == 1;

        } catch (Exception e)
        {
            e.printStackTrace();
            usePin = false;
        }

        return usePin;
    }

    /**
     * Unlike the byte parsers, runs the whole payload through Util.getStringFromHtml before
     * parsing it as JSON, and does not look at a success flag. The type member picks which fields
     * are read and set on the Notification. Any type other than 1, 2 or 3, or a missing field for
     * the chosen type, gives null.
     */
    public Notification getNotification(String result)
    {
        result = Util.getStringFromHtml(result);
        String resultString = "";
        resultString = result;
        System.err.println("resultString: " + resultString);
        try
        {
            JSONObject jResult;

            jResult = new JSONObject(resultString);
            // Type is read before anything else and set on the Notification whatever its value,
            // but only the three branches below return that object.
            int type = jResult.getInt("type");
            Notification notif = new Notification();
            notif.setType(type);

            // Type 1 is a private message: sender id, sender name, message body and avatar
            // timestamp are all required. For example, a payload of type 1 without
            // avatar_timestamp throws inside the branch and the method returns null.
            if (type == 1)
            {
                int personId = jResult.getInt("person_id");
                String personName = jResult.getString("person_name");
                String msg = jResult.getString("message_body");
                int avatarImageTimeStamp = jResult.getInt("avatar_timestamp");
                notif.setPersonId(personId);
                notif.setPersonName(personName);
                notif.setMessageBody(msg);
                notif.setImageTimestamp(avatarImageTimeStamp);
                return notif;
            } else if (type == 2)
            {
                int sessionId = jResult.getInt("session_id");
                int questionType = jResult.getInt("push_type");
                notif.setSessionId(sessionId);
                notif.setQuestionType(questionType);
                return notif;
            } else if (type == 3)
            {
                int newsId = jResult.getInt("news_id");
                String body = jResult.getString("body");
                notif.setBody(body);
                notif.setNewsId(newsId);
                return notif;
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached for an unknown type or after any exception, so callers must handle null.
        return null;
    }

    /**
     * Answers whether the response's top-level session_version and people_version both equal the
     * SESSION_VERSION and PEOPLE_VERSION values in preferences. getSessionList stores those values
     * whenever a version changes, so after it has handled a response, a response with the same two
     * versions gives true here. An invalid response or any exception gives false, and this method
     * logs nothing for it.
     */
    public boolean isActualScheduleVersion(byte[] backendResponse)
    {
        boolean result = false;
        JSONObject jResult;
        try
        {
            String resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);
            // The text was already parsed into jResult above; isValid parses it a second time only
            // to check the flag.
            if (isValid(resultString))
            {
                int sessionVersionReceived = jResult.getInt("session_version");
                int peopleVersionReceived = jResult.getInt("people_version");
                LogUtil.logD("sessionVersionReceived " + sessionVersionReceived + " sessionVersionStored " + PreferencesUtil.getInt("SESSION_VERSION"));
                LogUtil.logD("peopleVersionReceived " + peopleVersionReceived + " sessionVersionStored " + PreferencesUtil.getInt("PEOPLE_VERSION"));
                // Both must match. For example, stored session 4 and people 7 against received 4
                // and 8 gives false, because the people part changed.
                if (PreferencesUtil.getInt("SESSION_VERSION") == sessionVersionReceived && PreferencesUtil.getInt("PEOPLE_VERSION") == peopleVersionReceived)
                    result = true;
            }
        } catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Needs the full schedule response, not only a people array. The two top-level versions and
     * data.session are read only so that their absence throws and the method returns null. Each
     * entry of data.people becomes a Person, which goes into the returned list and also into App's
     * person map, keyed by person_id, and App's person list, both cleared first.
     */
    public List<Person> getSpeakersList(byte[] backendResponse)
    {
        List<Person> result = new ArrayList<Person>();
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);
            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");
                // The values are discarded; each call only requires the member to exist, since
                // getInt throws on a missing or non-numeric member and the outer catch then
                // returns null.
                jResult.getInt("session_version");
                jResult.getInt("people_version");
                data.getJSONArray("session");
                JSONArray people = data.getJSONArray("people");
                // Clearing comes before the loop, so if a later entry throws, App keeps only the
                // people parsed before it while this method returns null. A response that fails to
                // parse at all throws earlier and leaves App's people untouched.
                App.getPersonMap().clear();
                App.getPersonList().clear();
                for (int k = 0; k < people.length(); k++)
                {
                    JSONObject jObj = people.getJSONObject(k);
                    // Every field read here without a has() check is required; a missing one ends
                    // the whole call, not only this person.
                    int person_id = jObj.getInt("person_id");
                    String person_first_name = Util.getStringFromHtml(jObj
                            .getString("person_first_name"));
                    String person_last_name = Util.getStringFromHtml(jObj
                            .getString("person_last_name"));
                    String person_position = jObj.getString("person_position");
                    String person_company_name = Util.getStringFromHtml(jObj
                            .getString("person_company_name"));
                    String person_description = Util.getStringFromHtml(jObj
                            .getString("person_description"));
                    int person_type = jObj.getInt("person_type");
                    int image_timestamp = jObj.getInt("image_timestamp");
                    String person_email = Util.getStringFromHtml(jObj
                            .getString("person_email"));
                    String person_phone = Util.getStringFromHtml(jObj
                            .getString("person_phone"));
                    // is_avatar_set is optional and counts as 0 when absent. The four visibility
                    // flags below are applied only when present, so an absent one leaves whatever
                    // the Person constructor set.
                    int isAvatarSet = 0;

                    if (jObj.has("is_avatar_set"))
                        isAvatarSet = jObj.getInt("is_avatar_set");

                    Person person = new Person(person_id, person_first_name,
                            person_last_name, person_position,
                            person_company_name, person_description,
                            person_type, person_email, person_phone, isAvatarSet,
                            image_timestamp);

                    if (jObj.has("is_email_public"))
                    {
                        int isEmailPublic = jObj.getInt("is_email_public");
                        // Only the value 1 counts as true; 0, 2 or any other number gives false.
                        // The same rule holds for the phone, password and private message flags.
                        person.setEmailPublic((isEmailPublic == 1));
                    }

                    if (jObj.has("is_phone_public"))
                    {
                        int isPhonePublic = jObj.getInt("is_phone_public");
                        person.setPhonePublic((isPhonePublic == 1));
                    }

                    if (jObj.has("is_password_set"))
                    {
                        int isPasswordSet = jObj.getInt("is_password_set");
                        person.setPasswordSet((isPasswordSet == 1));
                    }
                    if (jObj.has("is_privatemsg_public"))
                    {
                        int isPrivateMsgPublic = jObj.getInt("is_privatemsg_public");
                        person.setPrivateMsgPublic((isPrivateMsgPublic == 1));
                    }

                    // The same Person object goes into App's map, App's list and the result, so a
                    // later change through one of them is seen through the others. Every entry is
                    // appended to the list and to the result, duplicate ids included.
                    App.getPersonMap().put(person_id, person);
                    App.getPersonList().add(person);

                    result.add(person);
                }
                // Returned only after every entry parsed; the version members and data.session
                // were never checked against anything.
                return result;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the schedule response into Sessions, choosing per part between the fresh bytes and a
     * cached copy. If SESSION_VERSION in preferences equals the received session_version, sessions
     * come from session.json; if PEOPLE_VERSION equals people_version, speakers come from
     * speakers.json. A changed version is written to preferences instead, and the part taken from
     * the network is then saved to its file. On success the list is also published through
     * App.setSessionList; any exception returns null.
     */
    public List<Session> getSessionList(byte[] backendResponse)
    {
        List<Session> result = new ArrayList<Session>();
        String resultString = "";
        JSONObject jResult;
        // Set when the session cache path is chosen. It later decides whether favourites are read
        // from or written to preferences and whether session.json is rewritten.
        boolean isFromFileSession = false;
        boolean isFromFileSpeakers = false;
        // Speakers default to the same fresh response, since it carries data.people alongside the
        // sessions.
        byte[] backendResponseSpeakers = backendResponse;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");
                // Both versions are required. A response lacking either throws here, so the method
                // returns null before any preference is written.
                int sessionVersionReceived = jResult.getInt("session_version");
                int peopleVersionReceived = jResult.getInt("people_version");

                // For example, stored 4 and received 4 takes the cache path. Received 5 stores 5
                // and parses the fresh data.
                if (PreferencesUtil.getInt("SESSION_VERSION") == sessionVersionReceived)
                {
                    // The flag is set before the file check. When session.json is missing, the
                    // fresh sessions are parsed, but favourites still come from preferences and
                    // the cache is not rewritten.
                    isFromFileSession = true;
                    System.err.println("from file");

                    String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
                    File file1 = new File(filename);
                    if (file1 != null && file1.exists())
                    {
                        // This stream is closed in the finally block below whether or not reading
                        // fails.
                        FileInputStream fis = new FileInputStream(file1);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        try
                        {
                            // Reads in 1024-byte chunks until read returns -1, copying only the
                            // first readNum bytes of each. For example, a 2500-byte file arrives
                            // as 1024, 1024 and 452 bytes.
                            for (int readNum; (readNum = fis.read(buf)) != -1; )
                            {
                                bos.write(buf, 0, readNum);
                                System.out.println("read " + readNum + " bytes,");

                            }
                        } catch (IOException ex)
                        {
                            // A read error here is rethrown after the stream is closed. It reaches
                            // the outer catch, so the whole call returns null.
                            throw ex;
                        } finally
                        {
                            fis.close();
                        }
                        // The cached bytes replace backendResponse. From here on, data and
                        // everything parsed from it come from the file; the versions received from
                        // the network are not checked against the file's contents.
                        backendResponse = bos.toByteArray();
                        resultString = WebServiceClient
                                .convertResponseToString(backendResponse);
                        jResult = new JSONObject(resultString);
                        data = jResult.getJSONObject("data");
                        // The value is discarded; this only requires the cached copy to carry the
                        // member.
                        jResult.getInt("session_version");
                        bos.close();
                    }
                } else
                    PreferencesUtil.putInt("SESSION_VERSION", sessionVersionReceived);

                // The speaker choice is independent of the session choice. For example, a changed
                // session_version with an unchanged people_version parses fresh sessions with
                // cached speakers.
                if (PreferencesUtil.getInt("PEOPLE_VERSION") == peopleVersionReceived)
                {

                    String filename = SDCardUtil.getContentDir(App.getContext()) + "/speakers.json";
                    File file1 = new File(filename);
                    if (file1 != null && file1.exists())
                    {
                        FileInputStream fis = new FileInputStream(file1);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        try
                        {
                            // Same chunked read as for sessions, but a read error here is caught
                            // without logging, so whatever was read so far is used.
                            for (int readNum; (readNum = fis.read(buf)) != -1; )
                            {
                                bos.write(buf, 0, readNum);
                                System.out.println("read " + readNum + " bytes,");

                            }
                        } catch (IOException ex)
                        {
                        }
                        // A cut-off copy fails in the JSONObject constructor inside
                        // getSpeakersList, which logs it before clearing anything, so App's people
                        // stay as they were.
                        backendResponseSpeakers = bos.toByteArray();
                        isFromFileSpeakers = true;
                    }
                } else
                    PreferencesUtil.putInt("PEOPLE_VERSION", peopleVersionReceived);

                // Speakers are parsed before sessions, so App's person map and list are filled by
                // the time the session list that refers to speaker ids is published.
                // getSpeakersList needs a full response, including data.session and both top-level
                // versions, which is why speakers.json stores the whole response. Its return value
                // is ignored here, and a failure inside it is logged there without stopping the
                // session parse.
                getSpeakersList(backendResponseSpeakers);

                // data points at the cached copy when the session cache was used, so on that path
                // the sessions come from the file.
                JSONArray sessions = data.getJSONArray("session");

                for (int s = 0; s < sessions.length(); s++)
                {
                    JSONObject jObj = sessions.getJSONObject(s);
                    // Every member read in this loop without a default is required, and one bad
                    // session makes the whole call return null with nothing published.
                    int id = jObj.getInt("session_id");
                    String title = Util.getStringFromHtml(jObj
                            .getString("session_title"));
                    String subtitle = Util.getStringFromHtml(jObj
                            .getString("session_subtitle"));
                    // Required even on the cache path, where the value is replaced on the next
                    // line.
                    int isFavourite = jObj.getInt("session_is_favourite");

                    // Preferences hold one SESS_ entry per session id. Fresh data overwrites it
                    // with the server's flag, and the cache path reads it back, so a session with
                    // nothing stored gets whatever PreferencesUtil.getInt returns for a missing
                    // key.
                    if (isFromFileSession)
                        isFavourite = PreferencesUtil.getInt("SESS_" + id);
                    else
                        PreferencesUtil.putInt("SESS_" + id, isFavourite);

                    // Only 1 marks a favourite.
                    boolean bFav = false;
                    if (isFavourite == 1)
                        bFav = true;

                    // The pattern has no seconds or zone, so parsing uses the device's default
                    // time zone. Text that does not start with the pattern throws ParseException
                    // and ends the whole call with null. SimpleDateFormat is lenient by default,
                    // so out-of-range fields roll over; minute 75 of hour 10 becomes 11:15.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm");
                    String sStartDate = jObj.getString("session_start_date");
                    String sEndDate = jObj.getString("session_end_date");
                    Date startDate = dateFormat.parse(sStartDate);
                    Date endDate = null;
                    // An empty end date leaves endDate null; the start date has no such allowance.
                    if (sEndDate.length() > 0)
                        endDate = dateFormat.parse(sEndDate);
                    String address = Util.getStringFromHtml(jObj
                            .getString("session_address"));
                    String info = Util.getStringFromHtml(jObj
                            .getString("session_info"));
                    JSONArray speakersJS = jObj
                            .getJSONArray("session_speakers");
                    List<Integer> speakerIds = new ArrayList<Integer>();
                    // Speaker ids are read as strings and then parsed, so both 12 and "12" give
                    // 12. A non-numeric id throws NumberFormatException and the whole call returns
                    // null.
                    for (int sp = 0; sp < speakersJS.length(); sp++)
                    {
                        speakerIds.add(Integer.parseInt(speakersJS
                                .getString(sp)));
                    }

                    // Question count, category id, web address and in_feedback are all required
                    // for every session.
                    int questionCount = jObj.getInt("session_questions_count");

                    int categoryId = jObj.getInt("category_id");

                    String www = jObj.getString("session_www");

                    int inFeedbackInt = jObj.getInt("in_feedback");

                    // in_feedback 1 becomes true, anything else false.
                    Session session = new Session(id, categoryId, title,
                            subtitle, bFav, startDate, endDate, address,
                            info, speakerIds, questionCount,
                            (inFeedbackInt == 1));
                    // The web address is set after construction because the constructor takes no
                    // such argument.
                    session.setWww(www);
                    result.add(session);
                }

                // Only fresh session data is saved. The bytes written are the whole response, so a
                // later read gives back the versions and data.people as well.
                if (!isFromFileSession)
                {
                    // Failures in this block are logged and do not stop the method, so the parsed
                    // sessions are still returned when the cache could not be written.
                    try
                    {
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        // get all data
                        content.write(backendResponse);
                        File file = null;
                        FileOutputStream out = null;
                        try
                        {
                            // The file name matches the one read above, so the next call with an
                            // unchanged session_version finds it.
                            String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
                            file = new File(filename);
                            out = new FileOutputStream(file);
                            content.writeTo(out);

                        } catch (FileNotFoundException e1)
                        {
                            e1.printStackTrace();
                        }
                        SDCardManager.getInstance().addFile(file);
                        out.flush();
                        out.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // backendResponseSpeakers is the fresh response unless speakers.json was read. The
                // saved speakers file therefore holds an entire schedule response, which
                // getSpeakersList needs when it reads it back.
                if (!isFromFileSpeakers)
                {
                    try
                    {
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        // get all data
                        content.write(backendResponseSpeakers);
                        File file = null;
                        FileOutputStream out = null;
                        try
                        {
                            String filename = SDCardUtil.getContentDir(App.getContext()) + "/speakers.json";
                            file = new File(filename);
                            out = new FileOutputStream(file);
                            content.writeTo(out);

                        } catch (FileNotFoundException e1)
                        {
                            e1.printStackTrace();
                        }
                        SDCardManager.getInstance().addFile(file);
                        out.flush();
                        out.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Publishing happens only after every session parsed; on failure App keeps its
                // previous session list.
                App.setSessionList(result);

                return result;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached for an invalid response or after any exception above.
        return null;

    }

    /**
     * Parses the given response without consulting versions or cache files. Both from-file flags
     * stay false, so each session's favourite flag is written to preferences, speakers are taken
     * from the same bytes, and session.json and speakers.json are both overwritten with them.
     * Unlike the other overload, it writes neither SESSION_VERSION nor PEOPLE_VERSION.
     */
    public List<Session> getSessionList(byte[] backendResponse, boolean bFromWS)
    {
        List<Session> result = new ArrayList<Session>();

        String resultString = "";
        JSONObject jResult;
        boolean isFromFileSession = false;
        boolean isFromFileSpeakers = false;
        byte[] backendResponseSpeakers = backendResponse;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");
                // Both versions must still exist, since getInt throws on a missing one, though
                // their values are not compared with anything.
                jResult.getInt("session_version");
                jResult.getInt("people_version");

                // Called before the session loop so App's people are filled first. A failure there
                // is logged inside getSpeakersList and does not stop the sessions.
                getSpeakersList(backendResponseSpeakers);

                JSONArray sessions = data.getJSONArray("session");

                for (int s = 0; s < sessions.length(); s++)
                {
                    JSONObject jObj = sessions.getJSONObject(s);
                    int id = jObj.getInt("session_id");
                    String title = Util.getStringFromHtml(jObj
                            .getString("session_title"));
                    String subtitle = Util.getStringFromHtml(jObj
                            .getString("session_subtitle"));
                    int isFavourite = jObj.getInt("session_is_favourite");

                    // isFromFileSession is never set on this path, so each server flag is stored
                    // under its SESS_ key.
                    if (isFromFileSession)
                        isFavourite = PreferencesUtil.getInt("SESS_" + id);
                    else
                        PreferencesUtil.putInt("SESS_" + id, isFavourite);

                    boolean bFav = false;
                    if (isFavourite == 1)
                        bFav = true;

                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm");
                    String sStartDate = jObj.getString("session_start_date");
                    String sEndDate = jObj.getString("session_end_date");
                    // Same date rules as the other overload: device time zone, lenient parsing,
                    // and a mismatching start date ending the call.
                    Date startDate = dateFormat.parse(sStartDate);
                    Date endDate = null;
                    if (sEndDate.length() > 0)
                        endDate = dateFormat.parse(sEndDate);
                    String address = Util.getStringFromHtml(jObj
                            .getString("session_address"));
                    String info = Util.getStringFromHtml(jObj
                            .getString("session_info"));
                    Log.d("info", info);
                    JSONArray speakersJS = jObj
                            .getJSONArray("session_speakers");
                    List<Integer> speakerIds = new ArrayList<Integer>();
                    for (int sp = 0; sp < speakersJS.length(); sp++)
                    {
                        speakerIds.add(Integer.parseInt(speakersJS
                                .getString(sp)));
                    }

                    int questionCount = jObj.getInt("session_questions_count");

                    int categoryId = jObj.getInt("category_id");

                    String www = jObj.getString("session_www");

                    int inFeedbackInt = jObj.getInt("in_feedback");

                    Session session = new Session(id, categoryId, title,
                            subtitle, bFav, startDate, endDate, address,
                            info, speakerIds, questionCount,
                            (inFeedbackInt == 1));
                    session.setWww(www);
                    result.add(session);
                }

                // Both cache files are rewritten with the same bytes, so speakers.json and
                // session.json end up as identical copies of the given response.
                if (!isFromFileSession)
                {
                    try
                    {
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        // get all data
                        content.write(backendResponse);
                        File file = null;
                        FileOutputStream out = null;
                        try
                        {
                            String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
                            file = new File(filename);
                            out = new FileOutputStream(file);
                            content.writeTo(out);

                        } catch (FileNotFoundException e1)
                        {
                            e1.printStackTrace();
                        }
                        SDCardManager.getInstance().addFile(file);
                        out.flush();
                        out.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                if (!isFromFileSpeakers)
                {
                    try
                    {
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        // get all data
                        content.write(backendResponseSpeakers);
                        File file = null;
                        FileOutputStream out = null;
                        try
                        {
                            String filename = SDCardUtil.getContentDir(App.getContext()) + "/speakers.json";
                            file = new File(filename);
                            out = new FileOutputStream(file);
                            content.writeTo(out);

                        } catch (FileNotFoundException e1)
                        {
                            e1.printStackTrace();
                        }
                        SDCardManager.getInstance().addFile(file);
                        out.flush();
                        out.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // As in the other overload, the list reaches App only when every session parsed.
                App.setSessionList(result);

                return result;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Returns data.favourite from a valid response, or -1 when the response is invalid, lacks the
     * member or fails to parse.
     */
    public int getFavouriteResponse(byte[] backendResponse)
    {
        int result = -1;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);
            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");
                result = data.getInt("favourite");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses no file suffix, so it shares eventinfo.json with getEventInfoFromFile.
     */
    public EventInfo getEventInfo(byte[] backendResponse)
    {
        return getEventInfo(backendResponse, "");
    }

    /**
     * Builds an EventInfo from the about, directions, contacts and sponsors sections of data.
     * eventFileInfo is inserted into the cache file name between eventinfo and .json, so different
     * callers keep separate copies. When the top-level version equals EVENT_INFO_VERSION and that
     * file exists, the file is parsed instead; otherwise the new version is stored. On success the
     * bytes are saved and the result is published with App.setEventInfo; any exception returns
     * null.
     */
    public EventInfo getEventInfo(byte[] backendResponse, String eventFileInfo)
    {
        EventInfo result = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);
            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                // optInt gives 0 when version is missing or not numeric, so such a response is
                // compared as version 0.
                Integer eventInfoVersion = jResult.optInt("version");
                JSONObject data = jResult.getJSONObject("data");

                // For example, stored 3 and received 3 reads the cached file when it exists.
                // Received 4 stores 4 and parses the fresh data.
                if (eventInfoVersion == null
                        || (PreferencesUtil.getInt("EVENT_INFO_VERSION") == eventInfoVersion))
                {
                    // The suffix must match between this read and the save below; for example, a
                    // suffix of 2 reads and writes eventinfo2.json.
                    String filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo" + eventFileInfo + ".json";
                    File file1 = new File(filename);
                    if (file1 != null && file1.exists())
                    {
                        FileInputStream fis = new FileInputStream(file1);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        try
                        {
                            for (int readNum; (readNum = fis.read(buf)) != -1; )
                            {
                                bos.write(buf, 0, readNum);
                                System.out.println("read " + readNum + " bytes,");

                            }
                        } catch (IOException ex)
                        {
                        }
                        // A read error in the loop is swallowed, so whatever was read is parsed. A
                        // cut-off file then fails in the JSONObject constructor and the call
                        // returns null.
                        backendResponse = bos.toByteArray();
                        resultString = WebServiceClient
                                .convertResponseToString(backendResponse);
                        jResult = new JSONObject(resultString);
                        data = jResult.getJSONObject("data");
                    }
                } else
                    PreferencesUtil.putInt("EVENT_INFO_VERSION", eventInfoVersion);

                EventInfo event = new EventInfo();

                // All four sections are required. A missing one throws, and the method returns
                // null with nothing saved or published.
                JSONObject about = data.getJSONObject("about");
                event.setTitle(Util.getStringFromHtml(about
                        .getString("title")));
                event.setDetails(Util.getStringFromHtml(about
                        .getString("details")));

                JSONObject directions = data.getJSONObject("directions");
                event.setPlacesInfo(Util.getStringFromHtml(directions
                        .getString("places_info")));

                JSONArray places = directions.getJSONArray("places");
                // Each list is created fresh on the EventInfo before it is filled, so nothing is
                // carried over from an earlier parse.
                event.setPlaces(new ArrayList<Place>());
                ImageManager imgManager = ImageManager.getInstance();
                for (int i = 0; i < places.length(); i++)
                {
                    Place place = new Place();
                    JSONObject jPlace = places.getJSONObject(i);

                    place.setId(jPlace.getInt("place_id"));
                    place.setName(Util.getStringFromHtml(jPlace
                            .getString("place_name")));
                    place.setDescription(Util.getStringFromHtml(jPlace
                            .getString("place_description")));
                    place.setAddress(Util
                            .getStringFromHtml(jPlace
                                    .getString("place_address")));
                    place.setLat(jPlace.getString("place_lat"));
                    place.setLon(jPlace.getString("place_lon"));
                    place.setEmail(Util
                            .getStringFromHtml(jPlace.getString("place_email")));
                    place.setPhone(Util
                            .getStringFromHtml(jPlace.getString("place_phone")));
                    place.setUrl(jPlace.getString("place_url"));
                    place.setTimestamp(jPlace.getInt("timestamp"));

                    // Converts 50 dp to pixels for the current screen and truncates. At density
                    // 2.0 this gives 100 and at 1.5 it gives 75; that number becomes the place
                    // size and part of the image URL.
                    final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            50.0f, App.getContext().getResources().getDisplayMetrics());

                    place.setSize(px);

                    // For example, place_id 12 at size 100 gives STATIC_PLACE followed by
                    // 12/100.jpg.
                    String url = Customization.STATIC_PLACE + place.getId()
                            + "/" + place.getSize() + ".jpg";

                    place.setImgUrl(url);

                    // Unlike getPlacesCategoryPlaces, this requests the download for every place
                    // whatever its timestamp, and passes the timestamp to ImageManager.
                    imgManager.executeDownloadingBitmap(place.getImgUrl(),
                            place.getTimestamp());

                    event.getPlaces().add(place);

                }

                JSONObject contacts = data.getJSONObject("contacts");
                event.setContactInfo(Util.getStringFromHtml(contacts
                        .getString("contact_info")));

                // The inner contacts array sits inside the contacts object, whose contact_info
                // text is read above.
                JSONArray contactss = contacts.getJSONArray("contacts");
                event.setContacts(new ArrayList<Contact>());
                for (int i = 0; i < contactss.length(); i++)
                {
                    Contact contact = new Contact();
                    JSONObject jContact = contactss.getJSONObject(i);

                    contact.setId(jContact.getInt("contact_id"));
                    contact.setName(Util.getStringFromHtml(jContact
                            .getString("contact_name")));
                    contact.setEmail(Util
                            .getStringFromHtml(jContact
                                    .getString("contact_email")));
                    contact.setPhone(Util
                            .getStringFromHtml(jContact
                                    .getString("contact_phone")));
                    // The timestamp is stored, but no image download is started for contacts.
                    contact.setTimestamp(jContact.getInt("timestamp"));
                    contact.setDescription(Util
                            .getStringFromHtml(jContact
                                    .getString("contact_description")));

                    event.getContacts().add(contact);
                }

                // sponsors is an array of groups. Each group becomes its own inner list, in order,
                // and its name and group_param are copied onto every sponsor in it.
                JSONArray sponsors = data.getJSONArray("sponsors");
                event.setLeadSponsors(new ArrayList<List<Sponsor>>());
                for (int j = 0; j < sponsors.length(); j++)
                {
                    JSONObject sponsorsJo = sponsors.getJSONObject(j);
                    String groupName = sponsorsJo.getString("name");
                    int groupParam = sponsorsJo.getInt("group_param");
                    JSONArray leadSponsors = sponsorsJo.getJSONArray("list");
                    List<Sponsor> listSponsors = new ArrayList<Sponsor>();
                    for (int i = 0; i < leadSponsors.length(); i++)
                    {
                        Sponsor sponsor = new Sponsor();
                        JSONObject jSponsor = leadSponsors.getJSONObject(i);
                        sponsor.setId(jSponsor.getInt("sponsor_id"));
                        int timestampSponsor = jSponsor.getInt("timestamp");
                        sponsor.setTimestamp(timestampSponsor);
                        sponsor.setName(Util
                                .getStringFromHtml(jSponsor
                                        .getString("sponsor_name")));
                        sponsor.setDescription(Util
                                .getStringFromHtml(jSponsor
                                        .getString("sponsor_description")));
                        // Sponsor email, phone and URL are taken as they arrive, without the HTML
                        // decoding applied to name and description.
                        sponsor.setEmail(jSponsor.getString("sponsor_email"));
                        sponsor.setPhone(jSponsor.getString("sponsor_phone"));
                        sponsor.setUrl(jSponsor.getString("sponsor_url"));
                        // sponsor_is_main is kept as the raw integer rather than turned into a
                        // boolean.
                        sponsor.setIsMain(jSponsor.getInt("sponsor_is_main"));
                        sponsor.setGroupName(groupName);
                        sponsor.setGroupParam(groupParam);

                        listSponsors.add(sponsor);
                    }
                    event.getLeadSponsors().add(listSponsors);
                }

                // Set before saving, so a failure while saving does not lose the parsed result.
                result = event;

                // The bytes saved are backendResponse, which holds the file's contents when the
                // cache path was taken, so the same content is then written back.
                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo" + eventFileInfo + ".json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Published only after every section parsed; any earlier exception skips this and
                // returns null.
                App.setEventInfo(result);

            }
        } catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Parses the overall and additional closed and open questions, and the per-session rate
     * panels, from data into a Feedback. It saves the bytes to feedback.json and publishes the
     * result through App.setFeedback. Like the other versioned parsers, it parses feedback.json
     * instead when the stored FEEDBACK_VERSION equals its version value and the file exists. Here
     * that value is the constant 2 rather than a number read from the response.
     */
    public Feedback getFeedback(byte[] backendResponse)
    {
        Feedback feedback = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);
            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                Integer feedbackVersion = 2;
                JSONObject data = jResult.getJSONObject("data");

                // The comparison unboxes the constant, so only a stored value of exactly 2 takes
                // the cache path.
                if (feedbackVersion == null
                        || (PreferencesUtil.getInt("FEEDBACK_VERSION") == feedbackVersion))
                {
                    String filename = SDCardUtil.getContentDir(App.getContext()) + "/feedback.json";
                    File file1 = new File(filename);
                    if (file1 != null && file1.exists())
                    {
                        FileInputStream fis = new FileInputStream(file1);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        try
                        {
                            for (int readNum; (readNum = fis.read(buf)) != -1; )
                            {
                                bos.write(buf, 0, readNum);
                                System.out.println("read " + readNum + " bytes,");

                            }
                        } catch (IOException ex)
                        {
                        }
                        // A read error in the loop is swallowed, so a partial file reaches the
                        // parser and, when cut off, fails there and the method returns null.
                        backendResponse = bos.toByteArray();
                        resultString = WebServiceClient
                                .convertResponseToString(backendResponse);
                        jResult = new JSONObject(resultString);
                        data = jResult.getJSONObject("data");
                    }
                } else
                    PreferencesUtil.putInt("FEEDBACK_VERSION", feedbackVersion - 1);

                // Created only after the cache choice, so every section below is read from
                // whichever data was chosen.
                feedback = new Feedback();

                // Closed questions carry an integer answer, while open ones carry HTML-decoded
                // text. Both kinds require question_id, question_text and question_answer.
                JSONObject overall = data.getJSONObject("overall_assessment");
                JSONArray overallClosed = overall
                        .getJSONArray("closed_questions");
                feedback.setOverallAssessmentClosedQuestions(new ArrayList<QuestionClosed>());
                for (int i = 0; i < overallClosed.length(); i++)
                {
                    QuestionClosed q = new QuestionClosed();
                    JSONObject jQ = overallClosed.getJSONObject(i);

                    q.setId(jQ.getInt("question_id"));
                    q.setText(Util.getStringFromHtml(jQ
                            .getString("question_text")));
                    q.setAnswer(jQ.getInt("question_answer"));

                    feedback.getOverallAssessmentClosedQuestions().add(q);

                }

                JSONArray overallOpen = overall
                        .getJSONArray("open_questions");
                feedback.setOverallAssessmentOpenQuestions(new ArrayList<QuestionOpen>());
                for (int i = 0; i < overallOpen.length(); i++)
                {
                    QuestionOpen q = new QuestionOpen();
                    JSONObject jQ = overallOpen.getJSONObject(i);

                    q.setId(jQ.getInt("question_id"));
                    q.setText(Util.getStringFromHtml(jQ
                            .getString("question_text")));
                    q.setAnswer(Util.getStringFromHtml(jQ
                            .getString("question_answer")));

                    feedback.getOverallAssessmentOpenQuestions().add(q);

                }

                // additional_questions has the same closed and open layout as overall_assessment,
                // and both objects are required.
                JSONObject additional = data
                        .getJSONObject("additional_questions");
                JSONArray additionalClosed = additional
                        .getJSONArray("closed_questions");
                feedback.setAdditionalClosedQuestions(new ArrayList<QuestionClosed>());
                for (int i = 0; i < additionalClosed.length(); i++)
                {
                    QuestionClosed q = new QuestionClosed();
                    JSONObject jQ = additionalClosed.getJSONObject(i);

                    q.setId(jQ.getInt("question_id"));
                    q.setText(Util.getStringFromHtml(jQ
                            .getString("question_text")));
                    q.setAnswer(jQ.getInt("question_answer"));

                    feedback.getAdditionalClosedQuestions().add(q);
                }

                JSONArray additionalOpen = additional
                        .getJSONArray("open_questions");
                feedback.setAdditionalOpenQuestions(new ArrayList<QuestionOpen>());
                for (int i = 0; i < additionalOpen.length(); i++)
                {
                    QuestionOpen q = new QuestionOpen();
                    JSONObject jQ = additionalOpen.getJSONObject(i);

                    q.setId(jQ.getInt("question_id"));
                    q.setText(Util.getStringFromHtml(jQ
                            .getString("question_text")));
                    q.setAnswer(Util.getStringFromHtml(jQ
                            .getString("question_answer")));

                    feedback.getAdditionalOpenQuestions().add(q);
                }

                JSONArray ratePanels = data
                        .getJSONArray("rate_panels");
                feedback.setRatePanels(new ArrayList<Rate>());
                for (int i = 0; i < ratePanels.length(); i++)
                {
                    Rate r = new Rate();
                    JSONObject jQ = ratePanels.getJSONObject(i);

                    // Each rate panel links one rating to one session through session_id.
                    r.setId(jQ.getInt("session_id"));
                    r.setRate(jQ.getInt("question_rate"));

                    feedback.getRatePanels().add(r);
                }

                // Save errors are logged and do not discard the parsed Feedback.
                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/feedback.json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Published only when every section parsed; an exception earlier returns null and
                // leaves App's feedback as it was.
                App.setFeedback(feedback);

            }
        } catch (Exception e)
        {
            e.printStackTrace();
            feedback = null;
        }

        return feedback;
    }

    /**
     * Parses data as an array of news items, each with a date string, HTML-decoded content, id and
     * timestamp. It saves the bytes to news.json. It uses the same constant-based cache check as
     * getFeedback, against news.json.
     */
    public List<News> getNews(byte[] backendResponse)
    {
        List<News> nList = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);
            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                Integer newsVersion = 2;
                // Here data is an array, not an object, so a response with an object there throws
                // and returns null.
                JSONArray data = jResult.getJSONArray("data");

                if (newsVersion == null
                        || (PreferencesUtil.getInt("FEEDBACK_VERSION") == newsVersion))
                {
                    String filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
                    File file1 = new File(filename);
                    if (file1 != null && file1.exists())
                    {
                        FileInputStream fis = new FileInputStream(file1);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        try
                        {
                            for (int readNum; (readNum = fis.read(buf)) != -1; )
                            {
                                bos.write(buf, 0, readNum);
                                System.out.println("read " + readNum + " bytes,");

                            }
                        } catch (IOException ex)
                        {
                        }
                        // The cached file replaces the fresh array, and partial reads are treated
                        // as in the other cached readers.
                        backendResponse = bos.toByteArray();
                        resultString = WebServiceClient
                                .convertResponseToString(backendResponse);
                        jResult = new JSONObject(resultString);
                        data = jResult.getJSONArray("data");
                    }
                } else
                    PreferencesUtil.putInt("FEEDBACK_VERSION", newsVersion - 1);

                nList = new ArrayList<News>();

                for (int i = 0; i < data.length(); i++)
                {
                    News n = new News();
                    JSONObject jN = data.getJSONObject(i);
                    LogUtil.logD("json news " + jN.toString());
                    // The date stays the server's string; it is not parsed into a Date as session
                    // dates are.
                    n.setDate(jN.getString("date"));
                    n.setContent(Util.getStringFromHtml(jN
                            .getString("content")));
                    n.setId(jN.getInt("id"));
                    n.setTimestamp(jN.getInt("timestamp"));

                    // News images use a fixed 150 in the path rather than a density-based size.
                    // For id 8 the URL is STATIC_NEWS followed by 8/150.jpg, and no download is
                    // started here.
                    String url = Customization.STATIC_NEWS + n.getId() + "/150.jpg";

                    n.setImgUrl(url);

                    nList.add(n);
                }

                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        } catch (Exception e)
        {
            e.printStackTrace();
            nList = null;
        }

        // Null after an invalid response or any exception. An empty array gives an empty list.
        return nList;
    }

    /**
     * Returns data.used from a valid response. 0 stands both for a failed or invalid response and
     * for a real 0 from the server.
     */
    public int checkPin(byte[] backendResponse)
    {
        int result = 0;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");
                result = data.getInt("used");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns a SignData holding data.id and data.token. On an invalid response or any error it
     * returns a new empty SignData rather than null, so callers must inspect its contents instead
     * of testing for null.
     */
    public SignData getSignData(byte[] backendResponse)
    {
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");
                SignData s = new SignData();
                s.setId(data.getInt("id"));
                s.setToken(data.getString("token"));
                return s;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return new SignData();
    }

    /**
     * Parses a single profile from data. It also replaces EditProfileActivity's default tag list
     * with default_tags through a static setter. tags, default_tags and person_age are required
     * here, while the avatar and visibility flags are optional.
     */
    public Person getPerson(byte[] backendResponse)
    {
        Person person = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");
                int person_id = data.getInt("person_id");
                String person_first_name = Util.getStringFromHtml(data
                        .getString("person_first_name"));
                String person_last_name = Util.getStringFromHtml(data
                        .getString("person_last_name"));
                // Unlike getSpeakersList, the position is HTML-decoded here.
                String person_position = Util.getStringFromHtml(data
                        .getString("person_position"));
                String person_company_name = Util.getStringFromHtml(data
                        .getString("person_company_name"));
                String person_description = Util.getStringFromHtml(data
                        .getString("person_description"));
                int person_type = data.getInt("person_type");
                String person_email = Util.getStringFromHtml(data
                        .getString("person_email"));
                String person_phone = Util.getStringFromHtml(data
                        .getString("person_phone"));
                int person_age = data.getInt("person_age");
                int isAvatarSet = 0;
                if (data.has("is_avatar_set"))
                    isAvatarSet = data.getInt("is_avatar_set");

                int image_timestamp = data.getInt("image_timestamp");

                person = new Person(person_id, person_first_name,
                        person_last_name, person_position,
                        person_company_name, person_description, person_type,
                        person_email, person_phone, isAvatarSet,
                        image_timestamp);

                // Age is not a constructor argument, so it is set afterwards, as are the tags.
                person.setAge(person_age);

                ArrayList<String> tags = new ArrayList<String>();
                JSONArray tagsJs = data
                        .getJSONArray("tags");
                for (int i = 0; i < tagsJs.length(); i++)
                {
                    tags.add(tagsJs.getString(i));
                }
                person.setTags(tags);

                List<String> defaultTags = new ArrayList<String>();
                JSONArray tagsDefault = data.getJSONArray("default_tags");
                for (int i = 0; i < tagsDefault.length(); i++)
                    defaultTags.add(tagsDefault.getString(i));
                // Runs before the optional flags, so the default tags are already replaced even if
                // a later step throws and the method returns null.
                EditProfileActivity.setDefaultTags(defaultTags);

                if (data.has("is_email_public"))
                {
                    int isEmailPublic = data.getInt("is_email_public");
                    person.setEmailPublic((isEmailPublic == 1));
                }

                if (data.has("is_phone_public"))
                {
                    int isPhonePublic = data.getInt("is_phone_public");
                    person.setPhonePublic((isPhonePublic == 1));
                }

                if (data.has("is_password_set"))
                {
                    int isPasswordSet = data.getInt("is_password_set");
                    person.setPasswordSet((isPasswordSet == 1));
                }
                if (data.has("is_privatemsg_public"))
                {
                    int isPrivateMsgPublic = data.getInt("is_privatemsg_public");
                    person.setPrivateMsgPublic((isPrivateMsgPublic == 1));
                }

            }
        } catch (Exception e)
        {
            e.printStackTrace();
            person = null;
        }

        // Null when the response is invalid or any required member is missing.
        return person;
    }

    /**
     * Returns data.id for the sent message, or -1 when the response is invalid or unparsable.
     */
    public int getSentMessageId(byte[] backendResponse)
    {
        int result = -1;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");
                result = data.getInt("id");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Turns each entry of data into a Page with its id, its array index as order, its title and
     * its url followed by a fixed query string. The raw, undecoded bytes are saved to pages.json.
     * The list is returned only after the save attempt, and null after an invalid response or any
     * exception.
     */
    public List<Page> getPages(byte[] backendResponse)
    {
        List<Page> result = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            // getStringFromHtml runs on the whole JSON text before parsing, so entities in every
            // member are decoded in one pass, while the cached file keeps the original bytes.
            resultString = Util.getStringFromHtml(resultString);

            jResult = new JSONObject(resultString);
            Log.d("Pages", jResult.toString());
            if (isValid(resultString))
            {
                List<Page> pagesList = new ArrayList<Page>();
                JSONArray pages = jResult.getJSONArray("data");

                for (int i = 0; i < pages.length(); i++)
                {
                    JSONObject module = pages.getJSONObject(i);
                    int mid = module.getInt("id");
                    String mname = module.getString("title");
                    // optString gives an empty string when url is absent, so such a page still
                    // gets the query string appended.
                    String mbody = module.optString("url");

                    App.getContext().getResources().getConfiguration().locale.getLanguage();

                    mbody += "?lang=pl";

                    // The order argument is the entry's position; for example, the third entry
                    // gets order 2.
                    pagesList.add(new Page(mid, i, mname, mbody));
                }

                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/pages.json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Assigned after the save block, whose errors are caught on their own, so a failed
                // save still returns the pages.
                result = pagesList;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses data as an array of categories, each with id, group_id and name, and uses the array
     * index as its order. placesGroupId only names the cache file, so each group keeps its own
     * copy; it is not compared with the group_id of the entries.
     */
    public List<PlacesCategory> getPlacesGroupCategories(byte[] backendResponse, int placesGroupId)
    {
        List<PlacesCategory> result = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            resultString = Util.getStringFromHtml(resultString);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONArray data = jResult.getJSONArray("data");
                List<PlacesCategory> categories = new ArrayList<PlacesCategory>();

                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject jCategory = data.getJSONObject(i);
                    int id = jCategory.getInt("id");
                    int groupId = jCategory.getInt("group_id");
                    // For example, the first category gets order 0 whatever its id.
                    int order = i;
                    String name = jCategory.getString("name");
                    PlacesCategory category = new PlacesCategory(id, groupId, order, name);
                    categories.add(category);
                }

                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        // For example, placesGroupId 3 writes placesgroup3.json.
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/placesgroup" + placesGroupId + ".json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                result = categories;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses data as an array of places with the same fields as the event info places, plus
     * category_id. categoryId only names the cache file; for example, 5 writes
     * placescategory5.json.
     */
    public ArrayList<Place> getPlacesCategoryPlaces(byte[] backendResponse, int categoryId)
    {
        ArrayList<Place> result = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);
            Log.d("places", jResult.toString());

            if (isValid(resultString))
            {
                JSONArray data = jResult.getJSONArray("data");
                ArrayList<Place> places = new ArrayList<Place>();
                ImageManager imgManager = ImageManager.getInstance();
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject jPlace = data.getJSONObject(i);
                    Log.d("json", jPlace.toString());
                    Place place = new Place();

                    place.setId(jPlace.getInt("place_id"));
                    place.setName(Util.getStringFromHtml(jPlace
                            .getString("place_name")));
                    place.setDescription(Util.getStringFromHtml(jPlace
                            .getString("place_description")));
                    place.setAddress(Util
                            .getStringFromHtml(jPlace
                                    .getString("place_address")));
                    place.setLat(jPlace.getString("place_lat"));
                    place.setLon(jPlace.getString("place_lon"));
                    place.setEmail(Util
                            .getStringFromHtml(jPlace.getString("place_email")));
                    place.setPhone(Util
                            .getStringFromHtml(jPlace.getString("place_phone")));
                    place.setUrl(jPlace.getString("place_url"));
                    place.setTimestamp(jPlace.getInt("timestamp"));
                    place.setCategoryId(jPlace.getInt("category_id"));

                    // Same 50 dp conversion as in getEventInfo, so both parsers produce the same
                    // image URL for a given place on a given screen.
                    final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, App.getContext().getResources().getDisplayMetrics());

                    place.setSize(px);

                    String url = Customization.STATIC_PLACE + place.getId()
                            + "/" + place.getSize() + ".jpg";

                    place.setImgUrl(url);

                    // Downloads are skipped for a timestamp of 0 or below; such a place still gets
                    // its image URL.
                    if (place.getTimestamp() > 0)
                        imgManager.executeDownloadingBitmap(place.getImgUrl(),
                                place.getTimestamp());

                    places.add(place);

                }
                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/placescategory" + categoryId + ".json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Null comes back only for an invalid response or an exception before this point;
                // save errors are handled separately.
                result = places;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Decodes HTML in the whole text and parses data as an array of slide decks, each with id,
     * session_id, name and url. It publishes the list through App.setSlideDecksList.
     * SLIDE_DECKS_VERSION and slidedecks.json drive the cache choice as in getEventInfo.
     */
    public List<SlideDeck> getSlideDecks(byte[] backendResponse)
    {
        List<SlideDeck> list = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            resultString = Util.getStringFromHtml(resultString);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                // optInt gives 0 for a missing or non-numeric version, which is then compared like
                // any other number.
                Integer slideVersion = jResult.optInt("version");
                JSONArray data = jResult.getJSONArray("data");
                Log.d("SLIDES", data.toString());

                if (slideVersion == null
                        || (PreferencesUtil.getInt("SLIDE_DECKS_VERSION") == slideVersion))
                {
                    String filename = SDCardUtil.getContentDir(App.getContext()) + "/slidedecks.json";
                    File file1 = new File(filename);
                    if (file1 != null && file1.exists())
                    {
                        FileInputStream fis = new FileInputStream(file1);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        try
                        {
                            for (int readNum; (readNum = fis.read(buf)) != -1; )
                            {
                                bos.write(buf, 0, readNum);
                                System.out.println("read " + readNum + " bytes,");

                            }
                        } catch (IOException ex)
                        {
                        }
                        backendResponse = bos.toByteArray();
                        // The cached text is parsed as read, without the HTML decoding applied to
                        // the fresh text above.
                        resultString = WebServiceClient
                                .convertResponseToString(backendResponse);
                        jResult = new JSONObject(resultString);
                        data = jResult.getJSONArray("data");
                    }
                } else
                    PreferencesUtil.putInt("SLIDE_DECKS_VERSION", slideVersion);

                list = new ArrayList<SlideDeck>();
                for (int i = 0; i < data.length(); i++)
                {
                    SlideDeck slideDeck = new SlideDeck();
                    JSONObject jSlideDeck = data.getJSONObject(i);

                    slideDeck.setSlideId(jSlideDeck.getInt("id"));
                    slideDeck.setSessionId(jSlideDeck.getInt("session_id"));
                    slideDeck.setName(jSlideDeck.getString("name"));
                    // Name and URL are taken from the already decoded text, so no per-field
                    // decoding is needed.
                    slideDeck.setUrl(jSlideDeck.getString("url"));

                    list.add(slideDeck);
                }
                Log.d("SLIDES", list.size() + "");

                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/slidedecks.json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Reached only when every deck parsed; failures return null and leave App's list
                // as it was.
                App.setSlideDecksList(list);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    /**
     * Turns data into Messages, each with an id, a time rebuilt from secondsago, a tome flag and
     * HTML-decoded text, and saves the bytes to messages.json. Times are computed against the
     * device clock at parse time, so parsing the same bytes later gives later times.
     */
    public List<Message> getMessages(byte[] backendResponse)
    {
        List<Message> result = new ArrayList<Message>();
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONArray data = jResult.getJSONArray("data");
                for (int s = 0; s < data.length(); s++)
                {
                    JSONObject jObj = data.getJSONObject(s);
                    int id = jObj.getInt("id");
                    // secondsago is read as a long and later narrowed piece by piece when the time
                    // is computed.
                    long secondsAgo = jObj.getLong("secondsago");

                    int toMe = jObj.getInt("tome");
                    String msgStr = Util.getStringFromHtml(jObj
                            .getString("message"));

                    boolean bToMe;
                    // Only tome 1 marks a message sent to the current user.
                    if (toMe == 1)
                        bToMe = true;
                    else bToMe = false;

                    Calendar time = Calendar.getInstance();

                    // Splits the age into whole days and leftover seconds. For example, 90061
                    // seconds is 1 day and 3661 seconds, so the time moves back one calendar day
                    // and then 3661 seconds. Calendar.add with DATE keeps the clock time across a
                    // daylight-saving change, and the seconds part stays below 86400.
                    if (secondsAgo / (60 * 60 * 24) > 0)
                    {
                        time.add(Calendar.DATE, (int) (-1 * (secondsAgo / (60 * 60 * 24))));

                        time.add(Calendar.SECOND, (int) (-1 * (secondsAgo % (60 * 60 * 24))));

                    }
                    else
                    time.add(Calendar.SECOND, (int) (-1 * secondsAgo));

                    Message message = new Message(id, time.getTime(), bToMe, msgStr);

                    result.add(message);
                }

                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/messages.json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The list is returned after the save attempt whatever its outcome; null is
                // reserved for invalid or unparsable responses.
                return result;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns data into ForumMessages, each with its id, raw secondsago, HTML-decoded text and an
     * author Person built from the nested author object. Unlike getMessages, it keeps the age as
     * seconds rather than turning it into a time. The bytes are saved under messages.json.
     */
    public List<ForumMessage> getForumMessages(byte[] backendResponse)
    {
        List<ForumMessage> result = new ArrayList<ForumMessage>();
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONArray data = jResult.getJSONArray("data");
                for (int s = 0; s < data.length(); s++)
                {
                    JSONObject jObj = data.getJSONObject(s);
                    int id = jObj.getInt("id");
                    long secondsAgo = jObj.getLong("secondsago");

                    // The author object must carry every person field read below except
                    // is_avatar_set, which defaults to 0. A missing one ends the call with null.
                    JSONObject jPerson = jObj
                            .getJSONObject("author");
                    int person_id = jPerson.getInt("person_id");
                    String person_first_name = Util.getStringFromHtml(jPerson
                            .getString("person_first_name"));
                    String person_last_name = Util.getStringFromHtml(jPerson
                            .getString("person_last_name"));
                    String person_position = Util.getStringFromHtml(jPerson
                            .getString("person_position"));
                    String person_company_name = Util.getStringFromHtml(jPerson
                            .getString("person_company_name"));
                    String person_description = Util.getStringFromHtml(jPerson
                            .getString("person_description"));
                    int person_type = jPerson.getInt("person_type");
                    String person_email = Util.getStringFromHtml(jPerson
                            .getString("person_email"));
                    String person_phone = Util.getStringFromHtml(jPerson
                            .getString("person_phone"));
                    int isAvatarSet = 0;
                    if (jPerson.has("is_avatar_set"))
                        isAvatarSet = jPerson.getInt("is_avatar_set");

                    int image_timestamp = jPerson.getInt("image_timestamp");

                    // Authors are built for this message only; they are not added to App's person
                    // map or list, and their visibility flags are not read.
                    Person author = new Person(person_id, person_first_name,
                            person_last_name, person_position,
                            person_company_name, person_description,
                            person_type, person_email, person_phone, isAvatarSet,
                            image_timestamp);

                    String msgStr = Util.getStringFromHtml(jObj
                            .getString("message"));

                    ForumMessage message = new ForumMessage(id, secondsAgo, author, msgStr);

                    result.add(message);
                }

                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/messages.json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                return result;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns data into Conversations. For each entry, the partner comes from the nested with
     * object, the time from secondsago as in getMessages, and it adds the status and the last
     * message text. The bytes are saved to conversations.json.
     */
    public List<Conversation> getConversations(byte[] backendResponse)
    {
        List<Conversation> result = new ArrayList<Conversation>();
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONArray data = jResult.getJSONArray("data");
                for (int s = 0; s < data.length(); s++)
                {
                    JSONObject jObj = data.getJSONObject(s);

                    long secondsAgo = jObj.getLong("secondsago");
                    // status is passed through as a raw integer.
                    int status = jObj.getInt("status");
                    String msgStr = Util.getStringFromHtml(jObj
                            .getString("message"));

                    JSONObject jPerson = jObj
                            .getJSONObject("with");
                    int id = jPerson.getInt("person_id");
                    String person_first_name = Util.getStringFromHtml(jPerson
                            .getString("person_first_name"));
                    String person_last_name = Util.getStringFromHtml(jPerson
                            .getString("person_last_name"));
                    String person_position = Util.getStringFromHtml(jPerson
                            .getString("person_position"));
                    String person_company_name = Util.getStringFromHtml(jPerson
                            .getString("person_company_name"));
                    String person_description = Util.getStringFromHtml(jPerson
                            .getString("person_description"));
                    int person_type = jPerson.getInt("person_type");
                    String person_email = Util.getStringFromHtml(jPerson
                            .getString("person_email"));
                    String person_phone = Util.getStringFromHtml(jPerson
                            .getString("person_phone"));
                    int isAvatarSet = 0;
                    if (jPerson.has("is_avatar_set"))
                        isAvatarSet = jPerson.getInt("is_avatar_set");

                    int image_timestamp = jPerson.getInt("image_timestamp");

                    Person personWith = new Person(id, person_first_name,
                            person_last_name, person_position,
                            person_company_name, person_description,
                            person_type, person_email, person_phone, isAvatarSet,
                            image_timestamp);

                    // Only is_privatemsg_public is applied to a conversation partner; the email,
                    // phone and password flags that other parsers read are not looked at here.
                    if (jPerson.has("is_privatemsg_public"))
                    {
                        int isPrivateMsgPublic = jPerson.getInt("is_privatemsg_public");
                        personWith.setPrivateMsgPublic((isPrivateMsgPublic == 1));
                    }

                    Calendar time = Calendar.getInstance();

                    // Same day and second split as in getMessages; for example, 172800 seconds
                    // moves the time back exactly two calendar days and zero seconds.
                    if (secondsAgo / (60 * 60 * 24) > 0)
                    {
                        time.add(Calendar.DATE, (int) (-1 * (secondsAgo / (60 * 60 * 24))));

                        time.add(Calendar.SECOND, (int) (-1 * (secondsAgo % (60 * 60 * 24))));

                    }
                    else
                    time.add(Calendar.SECOND, (int) (-1 * secondsAgo));

                    Conversation conversation = new Conversation(time.getTime(), status, msgStr, personWith);

                    result.add(conversation);
                }

                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/conversations.json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                return result;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds ForumTopics with id, raw secondsago, attendees_count, replies_count, HTML-decoded
     * title and an author Person, and saves the bytes to forum.json.
     */
    public List<ForumTopic> getForumTopics(byte[] backendResponse)
    {
        List<ForumTopic> result = new ArrayList<ForumTopic>();
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONArray data = jResult.getJSONArray("data");
                for (int s = 0; s < data.length(); s++)
                {
                    JSONObject jObj = data.getJSONObject(s);
                    int id = jObj.getInt("id");
                    long secondsAgo = jObj.getLong("secondsago");

                    // Both counts are required for every topic.
                    int users = jObj.getInt("attendees_count");
                    int replies = jObj.getInt("replies_count");

                    String title = "";
                    title = Util.getStringFromHtml(jObj
                            .getString("title"));

                    JSONObject jPerson = jObj
                            .getJSONObject("author");
                    int person_id = jPerson.getInt("person_id");
                    String person_first_name = Util.getStringFromHtml(jPerson
                            .getString("person_first_name"));
                    String person_last_name = Util.getStringFromHtml(jPerson
                            .getString("person_last_name"));
                    String person_position = Util.getStringFromHtml(jPerson
                            .getString("person_position"));
                    String person_company_name = Util.getStringFromHtml(jPerson
                            .getString("person_company_name"));
                    String person_description = Util.getStringFromHtml(jPerson
                            .getString("person_description"));
                    int person_type = jPerson.getInt("person_type");
                    String person_email = Util.getStringFromHtml(jPerson
                            .getString("person_email"));
                    String person_phone = Util.getStringFromHtml(jPerson
                            .getString("person_phone"));
                    int isAvatarSet = 0;
                    if (jPerson.has("is_avatar_set"))
                        isAvatarSet = jPerson.getInt("is_avatar_set");

                    int image_timestamp = jPerson.getInt("image_timestamp");

                    Person author = new Person(person_id, person_first_name,
                            person_last_name, person_position,
                            person_company_name, person_description,
                            person_type, person_email, person_phone, isAvatarSet,
                            image_timestamp);

                    // The author is built as in getForumMessages, with no visibility flags and no
                    // entry in App's maps.
                    ForumTopic topic = new ForumTopic(id, secondsAgo, users, replies, title, author);

                    result.add(topic);
                }

                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        String filename = SDCardUtil.getContentDir(App.getContext()) + "/forum.json";
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                return result;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds Questions with id, secondsago, text, vote count, the user's own vote and an author
     * from the nested person object. Unlike the other list parsers, it saves nothing to disk.
     */
    public List<Question> getQuestions(byte[] backendResponse)
    {
        List<Question> result = new ArrayList<Question>();
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONArray data = jResult.getJSONArray("data");
                for (int s = 0; s < data.length(); s++)
                {
                    JSONObject jObj = data.getJSONObject(s);
                    int id = jObj.getInt("id");
                    long secondsAgo = jObj.getLong("secondsago");
                    String msgStr = Util.getStringFromHtml(jObj
                            .getString("message"));
                    int votes = jObj.getInt("votes");
                    // myvote is kept as the server's integer, not turned into a boolean.
                    int myVote = jObj.getInt("myvote");

                    JSONObject jPerson = jObj.getJSONObject("person");
                    int person_id = jPerson.getInt("person_id");
                    String person_first_name = Util.getStringFromHtml(jPerson
                            .getString("person_first_name"));
                    String person_last_name = Util.getStringFromHtml(jPerson
                            .getString("person_last_name"));
                    String person_position = Util.getStringFromHtml(jPerson
                            .getString("person_position"));
                    String person_company_name = Util.getStringFromHtml(jPerson
                            .getString("person_company_name"));
                    String person_description = Util.getStringFromHtml(jPerson
                            .getString("person_description"));
                    int person_type = jPerson.getInt("person_type");
                    String person_email = Util.getStringFromHtml(jPerson
                            .getString("person_email"));
                    String person_phone = Util.getStringFromHtml(jPerson
                            .getString("person_phone"));
                    int isAvatarSet = 0;
                    if (jPerson.has("is_avatar_set"))
                        isAvatarSet = jPerson.getInt("is_avatar_set");

                    int image_timestamp = jPerson.getInt("image_timestamp");

                    Person author = new Person(person_id, person_first_name,
                            person_last_name, person_position,
                            person_company_name, person_description,
                            person_type, person_email, person_phone, isAvatarSet,
                            image_timestamp);

                    Question question = new Question(id, secondsAgo, msgStr, votes, myVote, author);

                    result.add(question);
                }

                // Null comes back only for an invalid response or an exception; an empty data
                // array gives an empty list.
                return result;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the updated id, votes and myvote of one question from data into a new Question, or
     * returns null on an invalid or unparsable response.
     */
    public Question getQuestionResult(byte[] backendResponse)
    {
        Question question = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");

                question = new Question();
                question.setId(data.getInt("id"));
                question.setVotes(data.getInt("votes"));
                question.setMyVote(data.getInt("myvote"));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            question = null;
        }

        return question;
    }

    /**
     * Returns data.msg, or null when the response is invalid or lacks it.
     */
    public String getPollResult(byte[] backendResponse)
    {
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");

                return data.getString("msg");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses data as an array of people with tags and age. When shouldSaveResult is set, the raw
     * bytes are written before validation, so an error response is saved as well. filename is
     * appended to the content directory as given, so it must start with its own separator.
     */
    public List<Person> getPeopleSearch(byte[] backendResponse,
                                        boolean shouldSaveResult, String filename)
    {
        List<Person> people = new ArrayList<Person>();
        String resultString = "";

        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);

            if (shouldSaveResult)
            {
                try
                {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // get all data
                    content.write(backendResponse);
                    File file = null;
                    FileOutputStream out = null;
                    try
                    {
                        // Reassigns the parameter, so after this point filename holds the full
                        // path.
                        filename = SDCardUtil.getContentDir(App.getContext()) + filename;
                        file = new File(filename);
                        out = new FileOutputStream(file);
                        content.writeTo(out);

                    } catch (FileNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }
                    SDCardManager.getInstance().addFile(file);
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Parsing starts only after the save attempt, so a save failure does not stop the
            // search result from being returned.
            JSONObject jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONArray data = jResult.getJSONArray("data");
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject jObj = data.getJSONObject(i);
                    int id = jObj.getInt("person_id");
                    String firstName = Util.getStringFromHtml(jObj
                            .getString("person_first_name"));
                    String lastName = Util.getStringFromHtml(jObj
                            .getString("person_last_name"));
                    String position = Util.getStringFromHtml(jObj
                            .getString("person_position"));
                    // person_age and tags are required for every entry; a missing one ends the
                    // whole call with null.
                    int age = jObj.getInt("person_age");
                    String company = Util.getStringFromHtml(jObj
                            .getString("person_company_name"));
                    String description = Util.getStringFromHtml(jObj
                            .getString("person_description"));
                    int imageTimestamp = jObj.getInt("image_timestamp");
                    int isAvatarSet = 0;
                    if (jObj.has("is_avatar_set"))
                        isAvatarSet = jObj.getInt("is_avatar_set");

                    int type = jObj.getInt("person_type");
                    String email = Util.getStringFromHtml(jObj
                            .getString("person_email"));
                    String phone = Util.getStringFromHtml(jObj
                            .getString("person_phone"));

                    ArrayList<String> tags = new ArrayList<String>();
                    JSONArray tagsJs = jObj
                            .getJSONArray("tags");
                    for (int i1 = 0; i1 < tagsJs.length(); i1++)
                    {
                        tags.add(tagsJs.getString(i1));
                    }

                    // Age and tags are set after construction, as in getPerson.
                    Person person = new Person(id, firstName, lastName,
                            position, company, description, type, email,
                            phone, isAvatarSet, imageTimestamp);
                    person.setAge(age);
                    person.setTags(tags);

                    if (jObj.has("is_email_public"))
                    {
                        int isEmailPublic = jObj.getInt("is_email_public");
                        person.setEmailPublic((isEmailPublic == 1));
                    }

                    if (jObj.has("is_phone_public"))
                    {
                        int isPhonePublic = jObj.getInt("is_phone_public");
                        person.setPhonePublic((isPhonePublic == 1));
                    }

                    if (jObj.has("is_password_set"))
                    {
                        int isPasswordSet = jObj.getInt("is_password_set");
                        person.setPasswordSet((isPasswordSet == 1));
                    }
                    if (jObj.has("is_privatemsg_public"))
                    {
                        int isPrivateMsgPublic = jObj.getInt("is_privatemsg_public");
                        person.setPrivateMsgPublic((isPrivateMsgPublic == 1));
                    }

                    people.add(person);
                }

                // Returned whether or not saving succeeded.
                return people;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Saves the parsed response to config.json by default.
     */
    public Config getConfig(byte[] backendResponse)
    {
        return getConfig(backendResponse, true);
    }

    /**
     * Parses the events_list in data into ConfigEvents and wraps them in a Config together with
     * the event count. isSDCardManager decides whether the raw bytes are saved to config.json;
     * getConfigFromFile passes false so that reading the cache does not write it again. Any
     * exception returns null.
     */
    public Config getConfig(byte[] backendResponse, boolean isSDCardManager)
    {
        Config config = null;
        String resultString = "";
        JSONObject jResult;
        try
        {
            resultString = WebServiceClient
                    .convertResponseToString(backendResponse);
            jResult = new JSONObject(resultString);

            if (isValid(resultString))
            {
                JSONObject data = jResult.getJSONObject("data");
                config = new Config();

                JSONArray events = data.getJSONArray("events_list");

                // The count is taken from the array, so it matches the list size once every event
                // parses.
                config.setEventsCount(events.length());

                List<ConfigEvent> elist = new ArrayList<ConfigEvent>();

                for (int i = 0; i < events.length(); i++)
                {
                    JSONObject jEv = events.getJSONObject(i);
                    ConfigEvent ev = new ConfigEvent();
                    ev.setId(jEv.getInt("id"));
                    // Events without a version count as version 1.
                    if (jEv.has("version"))
                        ev.setVersion(jEv.getInt("version"));
                    else
                        ev.setVersion(1);
                    ev.setToken(jEv.getString("token"));
                    ev.setApiVersion(jEv.getString("api_version"));
                    ev.setTitle(Util.getStringFromHtml(jEv
                            .getString("title")));

                    ev.setEventType(jEv.getInt("event_type"));

                    JSONObject col = jEv.getJSONObject("color");
                    JSONObject rgb = col.getJSONObject("rgb");
                    // Color.rgb packs the three 0–255 channels into an opaque ARGB int; for
                    // example, r 255, g 128 and b 0 give 0xFFFF8000.
                    ev.setColor(Color.rgb(rgb.getInt("r"), rgb.getInt("g"),
                            rgb.getInt("b")));

                    // Only usepin 1 turns the PIN on.
                    int useP = jEv.getInt("usepin");
                    if (useP == 1)
                        ev.setUsePin(true);
                    else ev.setUsePin(false);

                    JSONObject menu = jEv.getJSONObject("menu");
                    ev.setMenuTitle(Util.getStringFromHtml(menu
                            .getString("title")));
                    ev.setIconTimestamp(menu.getInt("icon_timestamp"));

                    List<MenuElement> menuElements = new ArrayList<MenuElement>();
                    JSONArray modules = menu.getJSONArray("modules");
                    for (int j = 0; j < modules.length(); j++)
                    {
                        JSONObject module = modules.getJSONObject(j);
                        int mid = module.getInt("id");
                        String mname = module.getString("title");
                        // Menu modules pass 1 as the second MenuElement argument and places groups
                        // pass 2, each with its index j as the third, so both kinds share one
                        // element type.
                        menuElements
                                .add(new MenuElement(mid, 1, j, mname));
                    }

                    ev.setMenuElements(menuElements);

                    List<MenuElement> placesGroups = new ArrayList<MenuElement>();
                    JSONArray placesGroupsJs = jEv.getJSONArray("places_groups");
                    for (int j = 0; j < placesGroupsJs.length(); j++)
                    {
                        JSONObject module = placesGroupsJs.getJSONObject(j);
                        int mid = module.getInt("id");
                        String mname = module.getString("name");
                        placesGroups.add(new MenuElement(mid, 2, j, mname));
                    }

                    ev.setPlacesGroups(placesGroups);

                    List<Page> pagesList = new ArrayList<Page>();
                    JSONArray pages = jEv.getJSONArray("pages");

                    for (int j = 0; j < pages.length(); j++)
                    {
                        JSONObject module = pages.getJSONObject(j);
                        int mid = module.getInt("id");
                        String mname = module.getString("name");
                        // Config pages read name and an optional body, where getPages reads title
                        // and url; a missing body gives an empty string.
                        String mbody = module.optString("body");
                        pagesList.add(new Page(mid, j, mname, mbody));
                    }

                    ev.setPages(pagesList);

                    // stream_urls and social are required with all four members. A missing one
                    // fails the whole config, not only this event.
                    JSONObject urls = jEv.getJSONObject("stream_urls");
                    ev.setFacebookUrl(urls.getString("facebook"));
                    ev.setStarpinUrl(urls.getString("starpin"));
                    ev.setTwitterUrl(urls.getString("twitter"));

                    JSONObject tag = jEv.getJSONObject("social");
                    ev.setTwitterTag(tag.getString("twitter_tag"));

                    JSONArray categories = jEv.getJSONArray("categories");
                    List<ColorCategory> listCat = new ArrayList<ColorCategory>();
                    for (int k = 0; k < categories.length(); k++)
                    {
                        JSONObject jCat = categories.getJSONObject(k);
                        JSONObject colCat = jCat.getJSONObject("color");
                        JSONObject rgbCat = colCat.getJSONObject("rgb");
                        // Category colours are decoded the same way as the event colour, from a
                        // nested color.rgb object.
                        listCat.add(new ColorCategory(jCat.getInt("id"), jCat
                                .getString("name"), Color.rgb(rgbCat.getInt("r"),
                                rgbCat.getInt("g"), rgbCat.getInt("b"))));
                    }

                    ev.setCategories(listCat);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // start_date is optional: absent or empty leaves the event with a null date. A
                    // present value that does not match the pattern throws, and the whole config
                    // becomes null.
                    if (jEv.has("start_date")
                            && !TextUtils.isEmpty(jEv
                            .getString("start_date")))
                    {
                        String sStartDate = jEv
                                .getString("start_date");
                        Date startDate = dateFormat.parse(sStartDate);
                        ev.setStartDate(startDate);
                    } else
                        ev.setStartDate(null);

                    // optString gives an empty string for a missing place before HTML decoding.
                    ev.setPlace(Util.getStringFromHtml(jEv
                            .optString("place")));

                    elist.add(ev);
                }

                // The Config gets its list only after every event parsed, so a partial config is
                // never returned.
                config.setEventsList(elist);

                if (isSDCardManager)
                {
                    try
                    {
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        // get all data
                        content.write(backendResponse);
                        File file = null;
                        FileOutputStream out = null;
                        try
                        {
                            String filename = SDCardUtil.getContentDir(App.getContext()) + "/config.json";
                            file = new File(filename);
                            out = new FileOutputStream(file);
                            content.writeTo(out);

                        } catch (FileNotFoundException e1)
                        {
                            e1.printStackTrace();
                        }
                        SDCardManager.getInstance().addFile(file);
                        out.flush();
                        out.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Cleared here so that a failure after the Config was created still returns null.
            config = null;
        }

        return config;
    }

    /**
     * Reads config.json into memory and parses it with getConfig without saving. Returns null when
     * the file is missing, cannot be read or does not parse.
     */
    public Config getConfigFromFile()
    {
        Config config = null;

        System.err.println("from file");
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/config.json";
        File file1 = new File(filename);
        if (file1 != null && file1.exists())
        {
            FileInputStream fis;
            try
            {
                fis = new FileInputStream(file1);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];

                // Same 1024-byte chunked read as the other cached readers. Here a read error skips
                // parsing and the method returns null.
                for (int readNum; (readNum = fis.read(buf)) != -1; )
                {
                    bos.write(buf, 0, readNum);
                    System.out.println("read " + readNum + " bytes,");

                }

                byte[] backendResponse = bos.toByteArray();

                // Passing false keeps getConfig from writing config.json while it is being read
                // from.
                return getConfig(backendResponse, false);
            } catch (IOException ex)
            {
            }
        }

        return config;
    }

    /**
     * The readers below parse a cached response and publish it to App, as a fresh one is, for a
     * screen that the system restores after it ended the app and with it App's data. Each returns
     * null when the file is absent, cannot be read or does not parse.
     */
    public EventInfo getEventInfoFromFile()
    {
        // Reads eventinfo.json without a suffix, matching what the one-argument getEventInfo
        // saves.
        byte[] cached = readCachedResponse("/eventinfo.json");
        // When the cached version equals EVENT_INFO_VERSION, getEventInfo reads the same file
        // again and writes it back, so the same content is parsed either way.
        return cached != null ? getEventInfo(cached) : null;
    }

    public List<Session> getSessionListFromFile()
    {
        byte[] cached = readCachedResponse("/session.json");
        // Goes through the one-argument getSessionList, so its version checks apply. A matching
        // session_version rereads session.json with favourites from preferences, and speakers come
        // from speakers.json when people_version matches.
        return cached != null ? getSessionList(cached) : null;
    }

    public Feedback getFeedbackFromFile()
    {
        byte[] cached = readCachedResponse("/feedback.json");
        // The cached bytes go through getFeedback's own constant-based cache check before the
        // result is published to App.
        return cached != null ? getFeedback(cached) : null;
    }

    /**
     * Prefixes the content directory to the given name, which therefore starts with a separator.
     * It returns IOUtil.readData's result for an existing file, and null for a missing file or on
     * IOException.
     */
    private byte[] readCachedResponse(String filename)
    {
        File file = new File(SDCardUtil.getContentDir(App.getContext()) + filename);
        try
        {
            return file.exists() ? IOUtil.readData(file) : null;
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
