/*
 * Declares the Retrofit service for a bookkeeping backend covering ledgers, ledger members and
 * account defaults, accounts, categories, labels, transactions, budgets, planned plans and
 * transfers. Every method is a suspend function that Retrofit turns into one HTTP call on a path
 * relative to the configured base URL. Methods that return a bare type hand back the parsed body
 * directly and throw on a non-2xx status. Methods that return Response<T> report the status and
 * error body to the caller instead of throwing. Most calls are scoped by a ledger id, passed
 * either as a query parameter or as a path segment.
 */
package com.zalvimex.mobile.data.remote

import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.AuthResponseDto
import com.zalvimex.mobile.data.dto.BudgetWithActualDto
import com.zalvimex.mobile.data.dto.BudgetsListResponseDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.CreateAccountRequest
import com.zalvimex.mobile.data.dto.CreateCategoryRequest
import com.zalvimex.mobile.data.dto.CreateLabelRequest
import com.zalvimex.mobile.data.dto.CreateLedgerRequest
import com.zalvimex.mobile.data.dto.CreatePlannedPlanBodyDto
import com.zalvimex.mobile.data.dto.CreateTransactionRequest
import com.zalvimex.mobile.data.dto.CreateTransferRequest
import com.zalvimex.mobile.data.dto.CurrentLedgerResponse
import com.zalvimex.mobile.data.dto.EnsurePlannedPlansForPeriodBody
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerAccountDefaultsDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.LedgerMemberDto
import com.zalvimex.mobile.data.dto.LoginRequest
import com.zalvimex.mobile.data.dto.OkResponseDto
import com.zalvimex.mobile.data.dto.PlannedPlanDto
import com.zalvimex.mobile.data.dto.PlannedPlansListResponseDto
import com.zalvimex.mobile.data.dto.RemoveLedgerMemberRequest
import com.zalvimex.mobile.data.dto.SetCurrentLedgerRequest
import com.zalvimex.mobile.data.dto.ShareLedgerRequest
import com.zalvimex.mobile.data.dto.ShareLedgerResponseDto
import com.zalvimex.mobile.data.dto.TransactionWithDetailsDto
import com.zalvimex.mobile.data.dto.TransactionsListResponse
import com.zalvimex.mobile.data.dto.TransferDetailResponse
import com.zalvimex.mobile.data.dto.TransferDto
import com.zalvimex.mobile.data.dto.UpdateAccountRequest
import com.zalvimex.mobile.data.dto.UpdateCategoryRequest
import com.zalvimex.mobile.data.dto.UpdateLabelRequest
import com.zalvimex.mobile.data.dto.UpdateLedgerAccountDefaultsRequest
import com.zalvimex.mobile.data.dto.UpdateLedgerRequest
import com.zalvimex.mobile.data.dto.UpdatePlannedPlanBodyDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface BookkeeperApi {
    /**
     * Wrapped in Response, so a rejected login comes back as a status code and error body instead
     * of a thrown HttpException.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponseDto>

    /**
     * Bare return type: Retrofit throws HttpException on any non-2xx status, so callers must catch
     * rather than check isSuccessful.
     */
    @GET("api/ledgers/current")
    suspend fun getCurrentLedger(): CurrentLedgerResponse

    @GET("api/ledgers")
    suspend fun getLedgers(): List<LedgerDto>

    /**
     * Response<Unit> ignores any body, so success is read only from the status code.
     */
    @POST("api/ledgers/current")
    suspend fun setCurrentLedger(@Body body: SetCurrentLedgerRequest): Response<Unit>

    @POST("api/ledgers")
    suspend fun createLedger(@Body body: CreateLedgerRequest): Response<LedgerDto>

    /**
     * Retrofit fills {id} from the id argument and URL-encodes it by default.
     */
    @PUT("api/ledgers/{id}")
    suspend fun updateLedger(
        @Path("id") id: String,
        @Body body: UpdateLedgerRequest
    ): Response<LedgerDto>

    /**
     * The GET and the PUT below share one path, and both return the same defaults DTO.
     */
    @GET("api/ledgers/{ledgerId}/account-defaults")
    suspend fun getLedgerAccountDefaults(@Path("ledgerId") ledgerId: String): Response<LedgerAccountDefaultsDto>

    @PUT("api/ledgers/{ledgerId}/account-defaults")
    suspend fun updateLedgerAccountDefaults(
        @Path("ledgerId") ledgerId: String,
        @Body body: UpdateLedgerAccountDefaultsRequest
    ): Response<LedgerAccountDefaultsDto>

    @GET("api/ledgers/{ledgerId}/members")
    suspend fun getLedgerMembers(@Path("ledgerId") ledgerId: String): List<LedgerMemberDto>

    /**
     * Unlike the member removal below, sharing uses a plain POST with a typed request body.
     */
    @POST("api/ledgers/{ledgerId}/share")
    suspend fun shareLedger(
        @Path("ledgerId") ledgerId: String,
        @Body body: ShareLedgerRequest
    ): Response<ShareLedgerResponseDto>

    // DELETE that carries a request body, which @DELETE does not allow
    @HTTP(method = "DELETE", path = "api/ledgers/{ledgerId}/members", hasBody = true)
    suspend fun removeLedgerMember(
        @Path("ledgerId") ledgerId: String,
        @Body body: RemoveLedgerMemberRequest
    ): Response<Unit>

    /**
     * When startDate or endDate is null, Retrofit leaves that query parameter out, so either bound
     * can be omitted. Dates go out as strings already formatted by the caller.
     */
    @GET("api/accounts")
    suspend fun getAccounts(
        @Query("ledgerId") ledgerId: String,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
    ): List<AccountDto>

    @POST("api/accounts")
    suspend fun createAccount(@Body body: CreateAccountRequest): Response<AccountDto>

    @PUT("api/accounts/{id}")
    suspend fun updateAccount(
        @Path("id") id: String,
        @Body body: UpdateAccountRequest
    ): Response<AccountDto>

    @DELETE("api/accounts/{id}")
    suspend fun deleteAccount(@Path("id") id: String): Response<Unit>

    /**
     * includeUsageCount defaults to null, so the flag is sent only when the caller passes true or
     * false.
     */
    @GET("api/categories")
    suspend fun getCategories(
        @Query("ledgerId") ledgerId: String,
        @Query("includeUsageCount") includeUsageCount: Boolean? = null
    ): List<CategoryDto>

    @POST("api/categories")
    suspend fun createCategory(@Body body: CreateCategoryRequest): Response<CategoryDto>

    @PUT("api/categories/{id}")
    suspend fun updateCategory(
        @Path("id") id: String,
        @Body body: UpdateCategoryRequest
    ): Response<CategoryDto>

    @DELETE("api/categories/{id}")
    suspend fun deleteCategory(@Path("id") id: String): Response<Unit>

    /**
     * The element type is the same usage-count DTO whether or not counts are requested.
     */
    @GET("api/labels")
    suspend fun getLabels(
        @Query("ledgerId") ledgerId: String,
        @Query("includeUsageCount") includeUsageCount: Boolean? = null
    ): List<LabelWithUsageCountDto>

    @POST("api/labels")
    suspend fun createLabel(@Body body: CreateLabelRequest): Response<LabelWithUsageCountDto>

    @PUT("api/labels/{id}")
    suspend fun updateLabel(
        @Path("id") id: String,
        @Body body: UpdateLabelRequest
    ): Response<LabelWithUsageCountDto>

    @DELETE("api/labels/{id}")
    suspend fun deleteLabel(@Path("id") id: String): Response<Unit>

    /**
     * limit is non-null with a Kotlin default, so it is always sent: a caller that omits it still
     * produces limit=100. period and date are dropped from the URL when null.
     */
    @GET("api/transactions")
    suspend fun getTransactions(
        @Query("ledgerId") ledgerId: String,
        @Query("limit") limit: Int = 100,
        @Query("period") period: String? = null,
        @Query("date") date: String? = null
    ): TransactionsListResponse

    @GET("api/transactions/{id}")
    suspend fun getTransaction(@Path("id") id: String): Response<TransactionWithDetailsDto>

    @POST("api/transactions")
    suspend fun createTransaction(@Body body: CreateTransactionRequest): Response<TransactionWithDetailsDto>

    @PUT("api/transactions/{id}")
    suspend fun updateTransaction(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<TransactionWithDetailsDto>

    @DELETE("api/transactions/{id}")
    suspend fun deleteTransaction(@Path("id") id: String): Response<Unit>

    @POST("api/transactions/{id}/labels")
    suspend fun addLabelToTransaction(
        @Path("id") transactionId: String,
        @Body body: Map<String, String>
    ): Response<Unit>

    @DELETE("api/transactions/{id}/labels")
    suspend fun removeLabelFromTransaction(
        @Path("id") transactionId: String,
        @Query("labelId") labelId: String
    ): Response<Unit>

    /**
     * Budgets are nested under the ledger path and, like transaction updates, take an untyped map
     * body for the same wildcard reason.
     */
    @POST("api/ledgers/{ledgerId}/budgets")
    suspend fun createBudget(
        @Path("ledgerId") ledgerId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<BudgetWithActualDto>

    @PUT("api/ledgers/{ledgerId}/budgets/{budgetId}")
    suspend fun updateBudget(
        @Path("ledgerId") ledgerId: String,
        @Path("budgetId") budgetId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<BudgetWithActualDto>

    /**
     * Unlike the other deletes, this one parses an OkResponseDto body, so callers can read both
     * the status and the returned object.
     */
    @DELETE("api/ledgers/{ledgerId}/budgets/{budgetId}")
    suspend fun deleteBudget(
        @Path("ledgerId") ledgerId: String,
        @Path("budgetId") budgetId: String
    ): Response<OkResponseDto>

    /**
     * periodStart is non-nullable, so every budget listing is tied to one period and the parameter
     * is always sent.
     */
    @GET("api/ledgers/{ledgerId}/budgets")
    suspend fun getBudgets(
        @Path("ledgerId") ledgerId: String,
        @Query("periodStart") periodStart: String
    ): BudgetsListResponseDto

    /**
     * includeInactive is omitted when null, leaving the choice to the server's own default.
     */
    @GET("api/ledgers/{ledgerId}/planned-plans")
    suspend fun getPlannedPlans(
        @Path("ledgerId") ledgerId: String,
        @Query("includeInactive") includeInactive: Boolean? = null
    ): PlannedPlansListResponseDto

    /**
     * Both ids are path segments, so a plan is fetched only within the ledger that owns it.
     */
    @GET("api/ledgers/{ledgerId}/planned-plans/{planId}")
    suspend fun getPlannedPlan(
        @Path("ledgerId") ledgerId: String,
        @Path("planId") planId: String
    ): Response<PlannedPlanDto>

    @POST("api/ledgers/{ledgerId}/planned-plans")
    suspend fun createPlannedPlan(
        @Path("ledgerId") ledgerId: String,
        @Body body: CreatePlannedPlanBodyDto
    ): Response<PlannedPlanDto>

    /**
     * Updates here use PATCH with a typed body, unlike the PUT-with-map updates for transactions
     * and transfers.
     */
    @PATCH("api/ledgers/{ledgerId}/planned-plans/{planId}")
    suspend fun updatePlannedPlan(
        @Path("ledgerId") ledgerId: String,
        @Path("planId") planId: String,
        @Body body: UpdatePlannedPlanBodyDto
    ): Response<PlannedPlanDto>

    /**
     * The literal ensure-for-period segment follows planned-plans, and the request body carries
     * the period. The result comes back as an OkResponseDto inside Response.
     */
    @POST("api/ledgers/{ledgerId}/planned-plans/ensure-for-period")
    suspend fun ensurePlannedPlansForPeriod(
        @Path("ledgerId") ledgerId: String,
        @Body body: EnsurePlannedPlansForPeriodBody
    ): Response<OkResponseDto>

    /**
     * Same optional date-range filtering as the account listing: a null bound is simply not sent.
     */
    @GET("api/transfers")
    suspend fun getTransfers(
        @Query("ledgerId") ledgerId: String,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
    ): List<TransferDto>

    /**
     * Fetching one transfer yields a TransferDetailResponse, while listing and creating transfers
     * yield TransferDto.
     */
    @GET("api/transfers/{id}")
    suspend fun getTransfer(@Path("id") id: String): Response<TransferDetailResponse>

    @POST("api/transfers")
    suspend fun createTransfer(@Body body: CreateTransferRequest): Response<TransferDto>

    /**
     * The updated transfer is not returned: Response<Unit> discards the body, unlike
     * updateTransaction, which returns the full DTO.
     */
    @PUT("api/transfers/{id}")
    suspend fun updateTransfer(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    @DELETE("api/transfers/{id}")
    suspend fun deleteTransfer(@Path("id") id: String): Response<Unit>

    @POST("api/transfers/{id}/labels")
    suspend fun addLabelToTransfer(
        @Path("id") transferId: String,
        @Body body: Map<String, String>,
    ): Response<Unit>

    @DELETE("api/transfers/{id}/labels")
    suspend fun removeLabelFromTransfer(
        @Path("id") transferId: String,
        @Query("labelId") labelId: String,
    ): Response<Unit>
}
