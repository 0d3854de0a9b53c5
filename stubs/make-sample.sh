#!/usr/bin/env bash
# Stand-in: lays out DIR afresh as the installation that warupdate edits (DIR/install), the
# repository it sets up (DIR/repo) and a mirror of the download servers (DIR/mirror, with
# DIR/application.properties and DIR/hosts pointing at it), since the web application and the
# download servers are not had here.
# Usage: stubs/make-sample.sh DIR [APP]   (APP: the war's name, hi-ee by default)
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
dir=${1:?usage: make-sample.sh DIR [APP]}
app=${2:-hi-ee}
rm -rf "$dir"
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
install=$dir/install
system=$dir/repo/System

mkdir -p "$install/apache-tomcat-9/webapps" "$dir/tmp/hiee" "$system/Admin" "$system/Logs" "$system/Reports"
jar cfM "$install/apache-tomcat-9/webapps/$app.war" -C "$stubs/webapp" .
echo "Stand-in for the bundled database folder." > "$dir/tmp/hiee/README.txt"
jar cfM "$install/hiee.zip" -C "$dir/tmp" hiee
for bin in bin bin-windows-8 bin-windows-10; do
    mkdir -p "$install/hadoop/$bin"
    echo "Stand-in for the Hadoop $bin folder." > "$install/hadoop/$bin/README.txt"
done
cat > "$system/Admin/hive-site.xml" <<'XML'
<?xml version="1.0"?>
<!-- Stand-in: the repository's hive-site.xml, which warupdate moves into SparkHome/conf. -->
<configuration/>
XML

# The download mirror: small archives laid out as the Spark and Chrome for Testing servers serve them.
spark=spark-3.3.0-bin-hadoop2
mkdir -p "$dir/tmp/$spark/conf" "$dir/tmp/chrome-linux64" "$dir/tmp/chromedriver-linux64" "$dir/mirror/linux64"
echo "# Stand-in for Spark's spark-defaults.conf.template." > "$dir/tmp/$spark/conf/spark-defaults.conf.template"
tar czf "$dir/mirror/$spark.tgz" -C "$dir/tmp" "$spark"
for program in chrome chromedriver; do
    printf '#!/bin/sh\necho "Stand-in for %s: nothing to run here."\n' "$program" > "$dir/tmp/$program-linux64/$program"
    jar cfM "$dir/mirror/linux64/$program-linux64.zip" -C "$dir/tmp" "$program-linux64"
done
cat > "$dir/application.properties" <<PROPERTIES
spark_url=http://localhost/$spark.tgz
chrome_url=http://localhost
chrome_driver_url=http://localhost
PROPERTIES
printf '127.0.0.1 localhost\n127.0.0.1 www.google.com\n' > "$dir/hosts"
rm -rf "$dir/tmp"
