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
    var job: Job? = null

    fun execute(
        callback: ((URLDataTask, ResultIO<Pair<String?, Map<String, List<String>>?>, Error>) -> Unit)? = null) {
        job = CoroutineScope(Dispatchers.Main).launch {
            val result: ResultIO<Pair<String?, Map<String, List<String>>?>, Error> = try {
                withContext(Dispatchers.IO) {
                    val result = Utils.synchronousApiCall(this@URLDataTask.urlString, this@URLDataTask.httpMethod,
                        this@URLDataTask.headers, this@URLDataTask.body, this@URLDataTask.timeout)
                    when {
                        (result == null) || (result.first == null) -> {
                            ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE))
                        }
                        else -> {
                            ResultIO.Success(Pair(result.first, result.second))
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
    fun executeForApiResponse(
        callback: ((URLDataTask, ResultIO<ApiResponse, Error>) -> Unit)? = null
    ) {
        job = CoroutineScope(Dispatchers.Main).launch {
            val result: ResultIO<ApiResponse, Error> = try {
                withContext(Dispatchers.IO) {
                    val result = Utils.apiCall(this@URLDataTask.urlString, this@URLDataTask.httpMethod,
                        this@URLDataTask.headers, this@URLDataTask.body, this@URLDataTask.timeout)
                    when {
                        (result == null) || (result.data == null) -> {
                            ResultIO.Failure(error = SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE))
                        }
                        else -> {
                            ResultIO.Success(result)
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
            } catch (e: java.io.IOException) {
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

    fun cancel() {
        job?.cancel()
    }
}
