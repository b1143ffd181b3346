/*
 * Declares the server endpoints as Retrofit calls whose paths are relative to the base URL given
 * in Api.init. Each method returns a Call that the caller runs with execute or enqueue. Every
 * request passes through the interceptor from Api.genericClient, which adds the bearer token once
 * one is set. JsonObject bodies are written by the Gson converter, which also parses each response
 * body into the named bean type.
 */
package com.dravoro.app.dreye.quiz.enterprise.api;

import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.BaseResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.BestUserResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.DreyeRegisterResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ExamCountResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ExamListResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ExamStatusResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.HotWordResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.LoginResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ProductResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RefreshResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RegisterResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.SpeechBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.TagListResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.TestBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UnbindResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UserDegreeResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UserGroupsResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UserStatistics;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IApi {
    @POST("api/device/register")
    Call<RegisterResp> DeviceRegister(@Body JsonObject body);

    /**
     * The path lacks the word refresh, so the interceptor signs this call with the access token
     * like any other.
     */
    @POST("api/device/token")
    Call<RegisterResp> TokenRefresh(@Body JsonObject body);

    /**
     * The interceptor in Api calls this itself after a failed refresh, with the token cleared so
     * no Authorization header is sent.
     */
    @POST("api/v1/security/login")
    Call<LoginResp> UserLogin(@Body JsonObject p);

    @POST("api/v1/dreye_register")
    Call<DreyeRegisterResp> UserRegister(@Body JsonObject p);

    @POST("api/v1/user/logout")
    Call<UnbindResp> UserUnbind(@Body JsonObject p);

    /**
     * Takes no body; because its URL contains "refresh", the interceptor sends it with the stored
     * refresh token instead of the access token, and a 401 on it does not start another refresh.
     */
    @POST("api/v1/security/refresh")
    Call<RefreshResp> RefreshUserToken();

    @GET("api/v1/user/groups")
    Call<UserGroupsResp> getUserGroups();

    @GET("api/v1/user/company/groups")
    Call<UserGroupsResp> getCompanyGroups();

    @GET("api/v1/user/best_user/company/{company_id}")
    Call<BestUserResp> getBestUser(@Path("company_id") String company_id);

    /**
     * Call<Object> leaves the reply in Gson's generic form, maps and lists rather than a bean;
     * UploadSpeechScore does the same.
     */
    @POST("api/v1/user/set_groups")
    Call<Object> SetUserGroup(@Body JsonObject p);

    @GET("api/v1/user/user_level")
    Call<UserDegreeResp> getUserDegree();

    /**
     * POST with no request body; the user id travels only in the path.
     */
    @POST("api/v1/user_product/user/{user_id}")
    Call<ProductResp> getUserProduct(@Path("user_id") String user_id);

    @GET("api/v1/user/user_statistics/user/{user_id}")
    Call<UserStatistics> getUserStatistics(@Path("user_id") String user_id);

    /**
     * The int becomes a path segment; for example 10 gives api/v1/dictionary/hotwords/count/10.
     */
    @GET("api/v1/dictionary/hotwords/count/{count}")
    Call<HotWordResp> getHotWord(@Path("count") int count);

    @POST("api/v1/exercise/questions")
    Call<QuestionResp> getQuestions(@Body JsonObject p);

    @POST("api/v1/exercise/user_questions")
    Call<QuestionResp> getUserQuestions(@Body JsonObject p);

    @POST("api/v1/examlist/user/{user_id}/exam_type/{exam_type_id}/groups/{groups}")
    Call<TestBean> getTestData(@Path("user_id") String user_id, @Path("exam_type_id") int exam_type_id, @Path("groups") int groups);

    /**
     * Six path values, with offset passed as a String while the others are ints; user u1, type 1,
     * item 2, sort 0, offset "0", count 20 give
     * .../user/u1/question_type/1/item/2/sort/0/offset/0/count/20.
     */
    @POST("api/v1/user_questions/user/{user_id}/question_type/{user_question_type}/item/{item}/sort/{sort}/offset/{offset}/count/{count}")
    Call<TestBean> getTestBankData(@Path("user_id") String user_id, @Path("user_question_type") int user_question_type, @Path("item") int item, @Path("sort") int sort, @Path("offset") String offset, @Path("count") int count);

    @POST("api/v1/exercise/save_exercise_result")
    Call<BaseResp> UploadTestResult(@Body JsonObject p);

    @POST("api/v1/exercise/save_speaking_result")
    Call<Object> UploadSpeechScore(@Body JsonObject p);

    /**
     * POST with no body, like getUserProduct.
     */
    @POST("api/v1/exercise/speaking_question")
    Call<SpeechBean> getSpeechData();

    @POST("api/v1/dictionary/word_relative_questions")
    Call<QuestionResp> GetRelatedTest(@Body JsonObject body);

    @POST("api/v1/exercise/level_questions")
    Call<QuestionResp> GetLevelQuestions(@Body JsonObject body);

    /**
     * Shares the ExamCountResp type with GetExamCount, but is filtered by the two path values.
     */
    @GET("api/v1/exercise/user_questions_count/question_type/{user_question_type}/item/{item}")
    Call<ExamCountResp> getQuestionCount(@Path("user_question_type") int user_question_type, @Path("item") int item);

    @POST("api/v1/exercise/tag_questions")
    Call<QuestionResp> GetTagQuestions(@Body JsonObject body);

    @POST("api/v1/exercise/user_questions/action")
    Call<BaseResp> OperateUserQuestions(@Body JsonObject body);

    @GET("api/v1/exam/exam_count")
    Call<ExamCountResp> GetExamCount();

    @POST("api/v1/exam/list")
    Call<ExamListResp> GetExamList(@Body JsonObject body);

    @POST("api/v1/exam/exam_status")
    Call<ExamStatusResp> GetExamStatus(@Body JsonObject body);

    @POST("api/v1/exam/questions")
    Call<QuestionResp> GetSelectedExam(@Body JsonObject body);

    @GET("api/v1/exercise/special_hot_tag_list")
    Call<TagListResp> GetSpecialHotTagList();

    @POST("api/v1/dictionary/add_word_note")
    Call<AddWordNoteResp> AddWordNote(@Body JsonObject body);

    /**
     * Both ids go into the path; exam_id is an int while user_id is a String.
     */
    @GET("api/v1/exam/question_history/user/{user_id}/exam/{exam_id}")
    Call<QuestionResp> getExamHistory(@Path("user_id") String user_id, @Path("exam_id") int exam_id);

}
