LOCAL_PATH := $(call my-dir)

include $(CLEAR_VARS)
LOCAL_MODULE := app
LOCAL_SRC_FILES := app.c
LOCAL_SHARED_LIBRARIES := foo
LOCAL_STATIC_LIBRARIES := bar
include $(BUILD_SHARED_LIBRARY)

$(call import-module,foo)
$(call import-module,bar)
