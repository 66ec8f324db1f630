/*
 * Runs one HTTP request, set up by the constructor arguments, on the IO dispatcher and reports the
 * outcome to an optional callback on the main dispatcher. execute hands back the text and header
 * map from Utils.synchronousApiCall, while executeForApiResponse hands back the ApiResponse from
 * Utils.apiCall. Both turn a null result, or any caught exception, into a ResultIO.Failure
 * carrying an SDKError code. Each call launches a fresh coroutine and stores it in job, which
 * cancel uses, so cancel reaches only the most recent launch.
 */
package com.ad.core.utils.phone

import com.obleno.common.SDKError
import com.obleno.common.Utils
import com.obleno.common.exceptions.Not2xxHTTPStatusCodeException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiResponse

class URLDataTask @JvmOverloads constructor(
    val urlString: String,
    val httpMethod: Utils.HttpMethodEnum = Utils.HttpMethodEnum.GET,
    val headers: Map<String, String>? = null,
    val body: ByteArray? = null,
    val timeout: Int? = 60000
) {
    /**
     * Overwritten by every execute call, so an earlier request's job is no longer reachable here.
     */
    var job: Job? = null

    fun execute(
        callback: ((URLDataTask, ResultIO<Pair<String?, Map<String, List<String>>?>, Error>) -> Unit)? = null) {
        job = CoroutineScope(Dispatchers.Main).launch {
            // Exceptions thrown inside withContext resurface at this try, so the catch blocks
            // below run on the main dispatcher.
            val result: ResultIO<Pair<String?, Map<String, List<String>>?>, Error> = try {
                withContext(Dispatchers.IO) {
                    val response = Utils.synchronousApiCall(urlString, httpMethod, headers, body, timeout)
                    // A missing response and a null body text both count as bad data. On success
                    // the header map may still be null.
                    when {
                        (response == null) || (response.first == null) -> {
                            ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE))
                        }
                        else -> {
                            ResultIO.Success(Pair(response.first, response.second))
                        }
                    }
                }
            } catch (e: MalformedURLException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.MALFORMED_URL))
            } catch (e: SocketTimeoutException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.REQUEST_TIMEOUT))
            } catch (e: UnknownHostException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.UNKNOWN_HOST))
            } catch (e: InterruptedIOException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.REQUEST_CANCELED))
            } catch (e: CancellationException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.REQUEST_CANCELED))
            } catch (e: IOException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.REQUEST_INTERRUPTED))
            } catch (e: Not2xxHTTPStatusCodeException) {
                // Only 403 gets its own code. Every other non-2xx status, such as 404 or 500,
                // becomes RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED.
                when (e.httpStatusCode) {
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.RESPONSE_403_FORBIDDEN))
                    }
                    else -> {
                        ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED))
                    }
                }
            } catch (e: Exception) {
                // Any remaining exception is reported as bad data, the same code used for a null
                // response.
                ResultIO.Failure(
                    error = SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE)
                )
            }

            // Runs on Dispatchers.Main and passes this task back, so one callback can tell several
            // tasks apart.
            callback?.invoke(this@URLDataTask, result)
        }
    }
    /**
     * Same flow as execute, but it calls Utils.apiCall and returns the ApiResponse object instead
     * of a text/header pair.
     */
    fun executeForApiResponse(
        callback: ((URLDataTask, ResultIO<ApiResponse, Error>) -> Unit)? = null
    ) {
        job = CoroutineScope(Dispatchers.Main).launch {
            val result: ResultIO<ApiResponse, Error> = try {
                withContext(Dispatchers.IO) {
                    val response = Utils.apiCall(urlString, httpMethod, headers, body, timeout)
                    // Only a null response or null data fails here. Any other ApiResponse is
                    // passed through whole.
                    when {
                        (response == null) || (response.data == null) -> {
                            ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE))
                        }
                        else -> {
                            ResultIO.Success(response)
                        }
                    }
                }
            } catch (e: MalformedURLException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.MALFORMED_URL))
            } catch (e: SocketTimeoutException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.REQUEST_TIMEOUT))
            } catch (e: UnknownHostException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.UNKNOWN_HOST))
            } catch (e: InterruptedIOException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.REQUEST_CANCELED))
            } catch (e: CancellationException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.REQUEST_CANCELED))
            } catch (e: IOException) {
                ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.REQUEST_INTERRUPTED))
            } catch (e: Not2xxHTTPStatusCodeException) {
                when (e.httpStatusCode) {
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.RESPONSE_403_FORBIDDEN))
                    }
                    else -> {
                        ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED))
                    }
                }
            } catch (e: Exception) {
                ResultIO.Failure(
                    error = SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE)
                )
            }

            callback?.invoke(this@URLDataTask, result)
        }
    }

    /**
     * Does nothing if no execute call has run yet. A job that has already finished is unaffected.
     */
    fun cancel() {
        job?.cancel()
    }
}
