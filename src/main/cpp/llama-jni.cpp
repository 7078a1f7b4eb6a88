// llama-jni: MainActivity's native methods, over llama.cpp's C API.
#include <dlfcn.h>
#include <jni.h>

#include <string>
#include <thread>
#include <vector>

#include "ggml-backend.h"
#include "llama.h"

static llama_model *model = nullptr;
static llama_context *ctx = nullptr;

// Java strings carry modified UTF-8 through JNI, so text crosses as real UTF-8 bytes.
static std::string toUtf8(JNIEnv *env, jstring text) {
    jclass string = env->FindClass("java/lang/String");
    jmethodID getBytes = env->GetMethodID(string, "getBytes", "(Ljava/lang/String;)[B");
    auto bytes = (jbyteArray) env->CallObjectMethod(text, getBytes, env->NewStringUTF("UTF-8"));
    std::string out(env->GetArrayLength(bytes), '\0');
    env->GetByteArrayRegion(bytes, 0, out.size(), (jbyte *) out.data());
    return out;
}

static jstring fromUtf8(JNIEnv *env, const std::string &text) {
    jbyteArray bytes = env->NewByteArray(text.size());
    env->SetByteArrayRegion(bytes, 0, text.size(), (const jbyte *) text.data());
    jclass string = env->FindClass("java/lang/String");
    jmethodID init = env->GetMethodID(string, "<init>", "([BLjava/lang/String;)V");
    return (jstring) env->NewObject(string, init, bytes, env->NewStringUTF("UTF-8"));
}

static void unload() {
    if (ctx) llama_free(ctx);
    if (model) llama_model_free(model);
    ctx = nullptr;
    model = nullptr;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_ixrilia_app_MainActivity_nativeLoadModel(JNIEnv *env, jobject, jstring path) {
    static bool started = false;
    if (!started) {
        // ggml's CPU backend is a separate library beside libllama, loaded at run time.
        Dl_info info;
        dladdr((void *) llama_backend_init, &info);
        std::string dir(info.dli_fname);
        ggml_backend_load_all_from_path(dir.substr(0, dir.rfind('/')).c_str());
        llama_backend_init();
        started = true;
    }
    unload();
    model = llama_model_load_from_file(toUtf8(env, path).c_str(), llama_model_default_params());
    if (!model) return JNI_FALSE;
    llama_context_params params = llama_context_default_params();
    params.n_threads = params.n_threads_batch = std::thread::hardware_concurrency();
    ctx = llama_init_from_model(model, params);
    if (!ctx) unload();
    return ctx != nullptr;
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_ixrilia_app_MainActivity_nativeGenerate(JNIEnv *env, jobject, jstring prompt) {
    if (!ctx) {
        env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), "No model loaded");
        return nullptr;
    }
    const llama_vocab *vocab = llama_model_get_vocab(model);
    std::string text = toUtf8(env, prompt);
    std::vector<llama_token> tokens(-llama_tokenize(vocab, text.data(), text.size(), nullptr, 0, true, false));
    llama_tokenize(vocab, text.data(), text.size(), tokens.data(), tokens.size(), true, false);

    llama_memory_clear(llama_get_memory(ctx), true);
    llama_sampler *sampler = llama_sampler_init_greedy();
    llama_batch batch = llama_batch_get_one(tokens.data(), tokens.size());
    llama_token token;
    std::string reply;
    for (int i = 0; i < 256 && llama_decode(ctx, batch) == 0; i++) {
        token = llama_sampler_sample(sampler, ctx, -1);
        if (llama_vocab_is_eog(vocab, token)) break;
        char piece[256];
        int length = llama_token_to_piece(vocab, token, piece, sizeof piece, 0, false);
        if (length > 0) reply.append(piece, length);
        batch = llama_batch_get_one(&token, 1);
    }
    llama_sampler_free(sampler);
    return fromUtf8(env, reply);
}

extern "C" JNIEXPORT void JNICALL
Java_com_ixrilia_app_MainActivity_nativeUnloadModel(JNIEnv *, jobject) {
    unload();
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_ixrilia_app_MainActivity_nativeIsModelLoaded(JNIEnv *, jobject) {
    return ctx != nullptr;
}
