#!/usr/bin/env bash
# Starts a real WebDAV server for the sync tests and for trying sync by hand: Debian's apache2 with
# mod_dav_fs and Basic auth, on 127.0.0.1:8091, folder http://127.0.0.1:8091/dav/, user "tiny",
# password "shell". Its files live in ${WEBDAV_DIR:-/tmp/tinyshell-webdav}. Usage: bash .ci/webdav.sh
set -euo pipefail
dir=${WEBDAV_DIR:-/tmp/tinyshell-webdav}
mods=/usr/lib/apache2/modules
if [[ -f "$dir/httpd.pid" ]] && kill -0 "$(cat "$dir/httpd.pid")" 2>/dev/null; then exit 0; fi
mkdir -p "$dir/dav" "$dir/lock"
htpasswd -cb "$dir/htpasswd" tiny shell >/dev/null 2>&1
chown -R www-data:www-data "$dir/dav" "$dir/lock"
cat > "$dir/httpd.conf" <<CONF
ServerName 127.0.0.1
Listen 127.0.0.1:8091
PidFile $dir/httpd.pid
ErrorLog $dir/error.log
User www-data
Group www-data
LoadModule mpm_event_module $mods/mod_mpm_event.so
LoadModule authz_core_module $mods/mod_authz_core.so
LoadModule authn_core_module $mods/mod_authn_core.so
LoadModule authn_file_module $mods/mod_authn_file.so
LoadModule auth_basic_module $mods/mod_auth_basic.so
LoadModule authz_user_module $mods/mod_authz_user.so
LoadModule alias_module $mods/mod_alias.so
LoadModule dav_module $mods/mod_dav.so
LoadModule dav_fs_module $mods/mod_dav_fs.so
DAVLockDB $dir/lock/DavLock
Alias /dav $dir/dav
<Directory $dir/dav>
    Dav On
    AuthType Basic
    AuthName "tinyshell"
    AuthUserFile $dir/htpasswd
    Require valid-user
</Directory>
CONF
apache2 -f "$dir/httpd.conf" -k start
for _ in $(seq 50); do curl -s -o /dev/null http://127.0.0.1:8091/ && exit 0; sleep 0.1; done
echo "WebDAV server did not start; see $dir/error.log" >&2; exit 1
