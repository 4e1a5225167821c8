/*
 * Stand-in for the native library that the Java code loads as "imobiledevice-sdk" and, behind
 * it, for one attached iOS device. Neither exists here, so this file plays both: the device is
 * held in memory for the life of the process and does no more than the Java services ask of it.
 * It is not a device and talks to none.
 *
 * Settings, read from the environment once: IDEVICE_STUB_UDID, IDEVICE_STUB_NAME,
 * IDEVICE_STUB_TYPE, IDEVICE_STUB_VERSION and IDEVICE_STUB_DEVELOPER_MODE (1 or 0).
 * Every function refuses a NULL handle or argument with a non-zero code.
 */
#define _GNU_SOURCE
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zip.h>

#define ENTER() (pthread_once(&once, device_init), trace(__func__))
#define USER 1
#define SYSTEM 2
#define SCREEN_WIDTH 320
#define SCREEN_HEIGHT 568

typedef struct { char *bundle_identifier, *display_name, *version; } app_info;
typedef void (*status_cb)(const char *operation, const char *message, int percent_complete, void *user_data);
typedef void (*read_cb)(char character, void *user_data);

/* One handle type serves every service; each uses only its own fields. */
struct service {
	pthread_t thread;
	int capturing, stop;
	read_cb callback;
	void *user_data;
	unsigned char *image;
};

/* The device. The mutex guards all of it; "logged" signals each new syslog line. */
static pthread_once_t once = PTHREAD_ONCE_INIT;
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t logged = PTHREAD_COND_INITIALIZER;
static char *udid, *name, *type, *version;
static int developer_mode, off, debug_level;
static struct app { app_info info; int type; } *apps;
static int app_count;
static char *log_text;
static size_t log_length;

static void trace(const char *function)
{
	if (debug_level)
		fprintf(stderr, "imobiledevice-sdk stand-in: %s\n", function);
}

static char *copy(const char *text)
{
	return text ? strdup(text) : NULL;
}

static const char *setting(const char *key, const char *fallback)
{
	const char *value = getenv(key);
	return value && *value ? value : fallback;
}

/* Appends one line to the device's syslog; the caller holds the mutex. */
static void log_line(const char *format, ...)
{
	char *line;
	va_list args;
	va_start(args, format);
	int length = vasprintf(&line, format, args);
	va_end(args);
	if (length < 0)
		return;
	log_text = realloc(log_text, log_length + length + 1);
	memcpy(log_text + log_length, line, length);
	log_length += length;
	log_text[log_length++] = '\n';
	free(line);
	pthread_cond_broadcast(&logged);
}

static int find_app(const char *bundle_identifier)
{
	for (int i = 0; i < app_count; i++)
		if (!strcmp(apps[i].info.bundle_identifier, bundle_identifier))
			return i;
	return -1;
}

/* Takes ownership of the three strings. */
static void add_app(int app_type, char *bundle_identifier, char *display_name, char *app_version)
{
	apps = realloc(apps, (app_count + 1) * sizeof *apps);
	apps[app_count++] = (struct app){ { bundle_identifier, display_name, app_version }, app_type };
}

static void remove_app(int i)
{
	free(apps[i].info.bundle_identifier);
	free(apps[i].info.display_name);
	free(apps[i].info.version);
	memmove(apps + i, apps + i + 1, (--app_count - i) * sizeof *apps);
}

static void device_init(void)
{
	udid = strdup(setting("IDEVICE_STUB_UDID", "00008030-000000000000STUB"));
	name = strdup(setting("IDEVICE_STUB_NAME", "Stub iPhone"));
	type = strdup(setting("IDEVICE_STUB_TYPE", "iPhone12,1"));
	version = strdup(setting("IDEVICE_STUB_VERSION", "17.0"));
	developer_mode = !strcmp(setting("IDEVICE_STUB_DEVELOPER_MODE", "1"), "1");
	add_app(SYSTEM, strdup("com.apple.mobilesafari"), strdup("Safari"), strdup(version));
	add_app(SYSTEM, strdup("com.apple.Preferences"), strdup("Settings"), strdup(version));
	add_app(SYSTEM, strdup("com.apple.camera"), strdup("Camera"), strdup(version));
}

/* Device */

int sdk_idevice_new(char **device, const char *requested_udid)
{
	ENTER();
	if (!device)
		return -1;
	pthread_mutex_lock(&mutex);
	int refused = off || (requested_udid && strcmp(requested_udid, udid));
	if (!refused) {
		*device = strdup(udid);
		log_line("lockdownd: connect %s", udid);
	}
	pthread_mutex_unlock(&mutex);
	return refused ? -1 : 0;
}

int sdk_idevice_free(char *device)
{
	ENTER();
	if (!device)
		return -1;
	free(device);
	return 0;
}

void sdk_idevice_free_string(char *text)
{
	ENTER();
	free(text);
}

void sdk_idevice_set_debug_level(int level)
{
	ENTER();
	debug_level = level;
}

/* Restart and shutdown drop the connection; the caller still frees the handle. */
int sdk_idevice_restart(char *device)
{
	ENTER();
	if (!device)
		return -1;
	pthread_mutex_lock(&mutex);
	log_line("kernel: restart %s", udid);
	pthread_mutex_unlock(&mutex);
	return 0;
}

int sdk_idevice_shutdown(char *device)
{
	ENTER();
	if (!device)
		return -1;
	pthread_mutex_lock(&mutex);
	log_line("kernel: shutdown %s", udid);
	off = 1;
	pthread_mutex_unlock(&mutex);
	return 0;
}

/* Services */

static int service_new(char *device, struct service **service)
{
	if (!device || !service)
		return -1;
	*service = calloc(1, sizeof **service);
	return 0;
}

int syslog_service_stop_capture(struct service *service);

static int service_free(struct service *service)
{
	if (!service)
		return -1;
	if (service->capturing)
		syslog_service_stop_capture(service);
	free(service->image);
	free(service);
	return 0;
}

int information_service_new(char *device, struct service **service) { ENTER(); return service_new(device, service); }
int information_service_free(struct service *service) { ENTER(); return service_free(service); }
int installation_service_new(char *device, struct service **service) { ENTER(); return service_new(device, service); }
int installation_service_free(struct service *service) { ENTER(); return service_free(service); }
int screenshot_service_new(char *device, struct service **service) { ENTER(); return service_new(device, service); }
int screenshot_service_free(struct service *service) { ENTER(); return service_free(service); }
int syslog_service_new(char *device, struct service **service) { ENTER(); return service_new(device, service); }
int syslog_service_free(struct service *service) { ENTER(); return service_free(service); }
int debug_service_free(struct service *service) { ENTER(); return service_free(service); }

int debug_service_new(char *device, struct service **service)
{
	ENTER();
	return developer_mode ? service_new(device, service) : -1;
}

/* Information service */

static int get_copy(struct service *service, char **value, char *const *field)
{
	if (!service || !value)
		return -1;
	pthread_mutex_lock(&mutex);
	*value = strdup(*field);
	pthread_mutex_unlock(&mutex);
	return 0;
}

int information_service_get_device_name(struct service *service, char **value) { ENTER(); return get_copy(service, value, &name); }
int information_service_get_device_type(struct service *service, char **value) { ENTER(); return get_copy(service, value, &type); }
int information_service_get_product_version(struct service *service, char **value) { ENTER(); return get_copy(service, value, &version); }

int information_service_set_device_name(struct service *service, const char *new_name)
{
	ENTER();
	if (!service || !new_name)
		return -1;
	pthread_mutex_lock(&mutex);
	log_line("lockdownd: rename %s to %s", name, new_name);
	free(name);
	name = strdup(new_name);
	pthread_mutex_unlock(&mutex);
	return 0;
}

int information_service_is_developer_mode_enabled(struct service *service, int *enabled)
{
	ENTER();
	if (!service || !enabled)
		return -1;
	*enabled = developer_mode;
	return 0;
}

/* Installation service */

static void progress(status_cb callback, void *user_data, const char *operation, const char *message, int percent_complete)
{
	if (callback)
		callback(operation, message, percent_complete, user_data);
}

/* The text of Payload/<name>.app/Info.plist in the .ipa (a zip) at path, or NULL. */
static char *read_info_plist(const char *path)
{
	zip_t *archive = zip_open(path, ZIP_RDONLY, NULL);
	if (!archive)
		return NULL;
	char *text = NULL;
	for (zip_int64_t i = 0; !text && i < zip_get_num_entries(archive, 0); i++) {
		const char *entry = zip_get_name(archive, i, 0), *app;
		zip_stat_t stat;
		zip_file_t *file;
		if (!entry || strncmp(entry, "Payload/", 8) || !(app = strstr(entry + 8, ".app/"))
				|| strcmp(app, ".app/Info.plist") || memchr(entry + 8, '/', app - entry - 8)
				|| zip_stat_index(archive, i, 0, &stat) || !(file = zip_fopen_index(archive, i, 0)))
			continue;
		text = calloc(stat.size + 1, 1);
		if (zip_fread(file, text, stat.size) != (zip_int64_t)stat.size) {
			free(text);
			text = NULL;
		}
		zip_fclose(file);
	}
	zip_close(archive);
	return text;
}

/* The <string> after <key>key</key> in an XML plist, or NULL. */
static char *plist_string(const char *plist, const char *key)
{
	char *pattern;
	if (asprintf(&pattern, "<key>%s</key>", key) < 0)
		return NULL;
	const char *at = strstr(plist, pattern), *end;
	free(pattern);
	if (!at)
		return NULL;
	at += strlen(key) + strlen("<key></key>");
	at += strspn(at, " \t\r\n");
	if (strncmp(at, "<string>", 8) || !(end = strstr(at += 8, "</string>")))
		return NULL;
	return strndup(at, end - at);
}

static char *plist_either(const char *plist, const char *key, const char *fallback_key)
{
	char *value = plist_string(plist, key);
	return value ? value : plist_string(plist, fallback_key);
}

int installation_service_install_application_from_archive_with_callback(struct service *service, const char *path, status_cb callback, void *user_data)
{
	ENTER();
	if (!service || !path)
		return -1;
	progress(callback, user_data, "Install", "ExtractingPackage", 20);
	char *plist = read_info_plist(path);
	if (!plist)
		return -1;
	char *bundle_identifier = plist_string(plist, "CFBundleIdentifier");
	char *display_name = plist_either(plist, "CFBundleDisplayName", "CFBundleName");
	char *app_version = plist_either(plist, "CFBundleShortVersionString", "CFBundleVersion");
	free(plist);
	if (!bundle_identifier) {
		free(display_name);
		free(app_version);
		return -1;
	}
	progress(callback, user_data, "Install", "InstallingApplication", 60);
	pthread_mutex_lock(&mutex);
	int existing = find_app(bundle_identifier);
	if (existing >= 0)
		remove_app(existing);
	log_line("installd: install %s", bundle_identifier);
	add_app(USER, bundle_identifier, display_name, app_version);
	pthread_mutex_unlock(&mutex);
	progress(callback, user_data, "Install", "Complete", 100);
	return 0;
}

int installation_service_uninstall_application_with_callback(struct service *service, const char *bundle_identifier, status_cb callback, void *user_data)
{
	ENTER();
	if (!service || !bundle_identifier)
		return -1;
	pthread_mutex_lock(&mutex);
	int i = find_app(bundle_identifier), found = i >= 0 && apps[i].type == USER;
	if (found) {
		remove_app(i);
		log_line("installd: uninstall %s", bundle_identifier);
	}
	pthread_mutex_unlock(&mutex);
	if (!found)
		return -1;
	progress(callback, user_data, "Uninstall", "RemovingApplication", 50);
	progress(callback, user_data, "Uninstall", "Complete", 100);
	return 0;
}

/* application_type is a bit set of USER and SYSTEM; an empty list is NULL. */
int installation_service_get_application_list(struct service *service, int application_type, app_info **list, int *count)
{
	ENTER();
	if (!service || !list || !count)
		return -1;
	pthread_mutex_lock(&mutex);
	*list = NULL;
	*count = 0;
	for (int i = 0; i < app_count; i++) {
		if (!(apps[i].type & application_type))
			continue;
		if (!*list)
			*list = malloc(app_count * sizeof **list);
		(*list)[(*count)++] = (app_info){ copy(apps[i].info.bundle_identifier),
			copy(apps[i].info.display_name), copy(apps[i].info.version) };
	}
	pthread_mutex_unlock(&mutex);
	return 0;
}

int installation_service_application_list_free(struct service *service, app_info *list, int count)
{
	ENTER();
	if (!service || (!list && count))
		return -1;
	for (int i = 0; i < count; i++) {
		free(list[i].bundle_identifier);
		free(list[i].display_name);
		free(list[i].version);
	}
	free(list);
	return 0;
}

/* Debug service: environment is name, value, name, value; both lists end with NULL. */
int debug_service_launch_application_by_bundle_identifier(struct service *service, const char *bundle_identifier, char **environment, char **arguments, int *status)
{
	ENTER();
	if (!service || !bundle_identifier || !status)
		return -1;
	char *line = NULL;
	size_t length;
	FILE *out = open_memstream(&line, &length);
	fprintf(out, "debugserver: launch %s environment", bundle_identifier);
	for (int i = 0; environment && environment[i] && environment[i + 1]; i += 2)
		fprintf(out, " %s=%s", environment[i], environment[i + 1]);
	fprintf(out, " arguments");
	for (int i = 0; arguments && arguments[i]; i++)
		fprintf(out, " %s", arguments[i]);
	fclose(out);
	pthread_mutex_lock(&mutex);
	*status = find_app(bundle_identifier) < 0;
	if (!*status)
		log_line("%s", line);
	pthread_mutex_unlock(&mutex);
	free(line);
	return 0;
}

/* Screenshot service: a blank (white) 8-bit grey uncompressed TIFF of the screen's size. */

static unsigned char *put(unsigned char *at, uint32_t value, int bytes)
{
	while (bytes--) {
		*at++ = value & 0xff;
		value >>= 8;
	}
	return at;
}

int screenshot_service_take_screenshot(struct service *service, unsigned char **data, uint64_t *size)
{
	ENTER();
	if (!service || !data || !size)
		return -1;
	enum { ENTRIES = 9, PIXELS_AT = 8 + 2 + ENTRIES * 12 + 4, PIXELS = SCREEN_WIDTH * SCREEN_HEIGHT };
	static const uint16_t tags[ENTRIES] = { 256, 257, 258, 259, 262, 273, 277, 278, 279 };
	static const uint16_t types[ENTRIES] = { 4, 4, 3, 3, 3, 4, 3, 4, 4 };
	const uint32_t values[ENTRIES] = { SCREEN_WIDTH, SCREEN_HEIGHT, 8, 1, 1, PIXELS_AT, 1, SCREEN_HEIGHT, PIXELS };
	free(service->image);
	unsigned char *at = service->image = malloc(PIXELS_AT + PIXELS);
	at = put(put(put(put(at, 0x4949, 2), 42, 2), 8, 4), ENTRIES, 2);
	for (int i = 0; i < ENTRIES; i++)
		at = put(put(put(put(at, tags[i], 2), types[i], 2), 1, 4), values[i], 4);
	memset(put(at, 0, 4), 0xff, PIXELS);
	*data = service->image;
	*size = PIXELS_AT + PIXELS;
	return 0;
}

/* Syslog service: a thread hands the log, from its start and then as it grows, to the callback. */

static void *capture(void *argument)
{
	struct service *service = argument;
	size_t position = 0;
	pthread_mutex_lock(&mutex);
	while (!service->stop) {
		if (position == log_length) {
			pthread_cond_wait(&logged, &mutex);
			continue;
		}
		char character = log_text[position++];
		pthread_mutex_unlock(&mutex);
		service->callback(character, service->user_data);
		pthread_mutex_lock(&mutex);
	}
	pthread_mutex_unlock(&mutex);
	return NULL;
}

int syslog_service_start_capture(struct service *service, read_cb callback, void *user_data)
{
	ENTER();
	if (!service || !callback || service->capturing)
		return -1;
	service->callback = callback;
	service->user_data = user_data;
	service->stop = 0;
	if (pthread_create(&service->thread, NULL, capture, service))
		return -1;
	service->capturing = 1;
	return 0;
}

int syslog_service_stop_capture(struct service *service)
{
	ENTER();
	if (!service || !service->capturing)
		return -1;
	pthread_mutex_lock(&mutex);
	service->stop = 1;
	pthread_cond_broadcast(&logged);
	pthread_mutex_unlock(&mutex);
	pthread_join(service->thread, NULL);
	service->capturing = 0;
	return 0;
}
