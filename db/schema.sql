-- SIGMUS: esquema do banco MariaDB/MySQL usado pelo programa (tabelas, colunas e linhas das tabelas auxiliares).
-- Pode ser carregado mais de uma vez: mariadb < db/schema.sql
CREATE DATABASE IF NOT EXISTS sigmus CHARACTER SET utf8mb4;
USE sigmus;

-- Usuários
CREATE TABLE IF NOT EXISTS tblusuarios (
  id INT AUTO_INCREMENT PRIMARY KEY,
  usuario VARCHAR(100) NOT NULL UNIQUE,
  senha VARCHAR(255),
  alterar_senha_primeiro_acesso TINYINT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Titulares
CREATE TABLE IF NOT EXISTS tbltitulares (
  id_titular INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(50),
  situacao VARCHAR(100),
  nome_completo VARCHAR(255),
  email VARCHAR(255),
  origem VARCHAR(50),
  tipo_pessoa VARCHAR(50),
  cpf_cnpj VARCHAR(50),
  rg VARCHAR(50),
  orgao_emissor VARCHAR(50),
  data_nascimento VARCHAR(20),
  nacionalidade VARCHAR(100),
  estado_civil VARCHAR(50),
  sexo VARCHAR(20),
  nome_fantasia VARCHAR(255),
  insc_estadual VARCHAR(50),
  insc_municipal VARCHAR(50),
  is_interprete TINYINT DEFAULT 0,
  is_editor TINYINT DEFAULT 0,
  is_autor TINYINT DEFAULT 0,
  is_musico TINYINT DEFAULT 0,
  is_produtor TINYINT DEFAULT 0,
  sociedade VARCHAR(100),
  cod_ecad VARCHAR(50),
  cod_ipi VARCHAR(50),
  cod_cae VARCHAR(50),
  cod_ipn VARCHAR(50),
  cod_omb VARCHAR(50),
  id_spotify VARCHAR(255),
  id_youtube VARCHAR(255),
  observacao TEXT,
  data_cadastro DATETIME DEFAULT CURRENT_TIMESTAMP,
  cadastrado_por VARCHAR(100),
  data_atualizacao DATETIME NULL,
  atualizado_por VARCHAR(100),
  KEY idx_titulares_codigo (codigo),
  KEY idx_titulares_nome (nome_completo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbltitulares_pseudonimos (
  id_pseudonimo INT AUTO_INCREMENT PRIMARY KEY,
  id_titular INT,
  nome_pseudonimo VARCHAR(255),
  cae VARCHAR(50),
  is_principal TINYINT DEFAULT 0,
  KEY idx_pseudonimos_titular (id_titular)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbltitulares_enderecos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo_titular VARCHAR(50),
  logradouro VARCHAR(255),
  complemento VARCHAR(255),
  bairro VARCHAR(100),
  cidade VARCHAR(100),
  cep VARCHAR(20),
  uf VARCHAR(5),
  pais VARCHAR(100),
  is_principal TINYINT DEFAULT 0,
  KEY idx_enderecos_titular (codigo_titular)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbltitulares_telefones (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo_titular VARCHAR(50),
  ddi VARCHAR(10),
  ddd VARCHAR(10),
  telefone VARCHAR(30),
  ramal VARCHAR(20),
  tipo VARCHAR(50),
  KEY idx_telefones_titular (codigo_titular)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbltitulares_contatos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo_titular VARCHAR(50),
  nome VARCHAR(255),
  email VARCHAR(255),
  telefone VARCHAR(50),
  observacao TEXT,
  KEY idx_contatos_titular (codigo_titular)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbltitulares_tutores (
  id_tutor INT AUTO_INCREMENT PRIMARY KEY,
  id_titular INT,
  nome_completo VARCHAR(255),
  cpf VARCHAR(20),
  telefone VARCHAR(50),
  grau_parentesco VARCHAR(50),
  KEY idx_tutores_titular (id_titular)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbltitulares_herdeiros (
  id_herdeiro INT AUTO_INCREMENT PRIMARY KEY,
  id_titular INT,
  nome_completo VARCHAR(255),
  cpf VARCHAR(20),
  grau_parentesco VARCHAR(50),
  contato VARCHAR(255),
  KEY idx_herdeiros_titular (id_titular)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbltitulares_representantes (
  id_representante INT AUTO_INCREMENT PRIMARY KEY,
  id_titular INT,
  nome_completo VARCHAR(255),
  cpf_cnpj VARCHAR(20),
  funcao VARCHAR(100),
  KEY idx_representantes_titular (id_titular)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbltitulares_obitos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_titular INT,
  ano_obito INT,
  nome_arquivo VARCHAR(500),
  KEY idx_obitos_titular (id_titular)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Coletivos
CREATE TABLE IF NOT EXISTS tblcoletivos (
  id_coletivo INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(50),
  nome_coletivo VARCHAR(255),
  pseudonimo VARCHAR(255),
  cod_cae VARCHAR(50),
  tipo_coletivo VARCHAR(100),
  data_cadastro DATETIME DEFAULT CURRENT_TIMESTAMP,
  cadastrado_por VARCHAR(100),
  data_atualizacao DATETIME NULL,
  atualizado_por VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblcoletivos_membros (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_coletivo INT,
  id_titular INT,
  data_entrada VARCHAR(20),
  data_saida VARCHAR(20),
  KEY idx_membros_coletivo (id_coletivo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Obras musicais
CREATE TABLE IF NOT EXISTS tblobras (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo_obra VARCHAR(50),
  titulo VARCHAR(255),
  cod_ecad VARCHAR(50),
  iswc VARCHAR(50),
  responsavel_cadastro VARCHAR(255),
  nacional TINYINT DEFAULT 0,
  instrumental TINYINT DEFAULT 0,
  data_criacao DATE NULL,
  genero VARCHAR(100),
  tipo_obra VARCHAR(50),
  uso_ia VARCHAR(20),
  eh_obra_composta TINYINT DEFAULT 0,
  tipo_obra_composta VARCHAR(100),
  id_obra_original INT NULL,
  situacao VARCHAR(100),
  usuario_cadastro VARCHAR(100),
  data_cadastro DATETIME DEFAULT CURRENT_TIMESTAMP,
  usuario_atualizacao VARCHAR(100),
  data_atualizacao DATETIME NULL,
  KEY idx_obras_titulo (titulo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblobras_subtitulos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_obra INT,
  subtitulo VARCHAR(255),
  KEY idx_subtitulos_obra (id_obra)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblobras_autores (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_obra INT,
  id_titular INT,
  categoria VARCHAR(100),
  porcentagem DECIMAL(6,2),
  KEY idx_autores_obra (id_obra),
  KEY idx_autores_titular (id_titular)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblobras_ia (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_obra INT,
  elemento VARCHAR(255),
  ferramenta VARCHAR(255),
  prompt TEXT,
  KEY idx_obras_ia_obra (id_obra)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblobras_referenciaautoral (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_obra INT,
  referencia VARCHAR(255),
  tipo VARCHAR(50),
  KEY idx_referencia_obra (id_obra)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Pout-pourris
CREATE TABLE IF NOT EXISTS tblpoutpourri (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo_poutpourri VARCHAR(50),
  titulo VARCHAR(255),
  duracao_total VARCHAR(20),
  iswc VARCHAR(50),
  cod_ecad VARCHAR(50),
  data_cadastro DATETIME DEFAULT CURRENT_TIMESTAMP,
  usuario_cadastro VARCHAR(100),
  data_atualizacao DATETIME NULL,
  usuario_atualizacao VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblpoutpourri_itens (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_poutpourri INT,
  id_obra INT,
  n_execucoes INT,
  duracao_item VARCHAR(20),
  KEY idx_itens_poutpourri (id_poutpourri)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Fonogramas
CREATE TABLE IF NOT EXISTS tblfonogramas (
  id_fonograma INT AUTO_INCREMENT PRIMARY KEY,
  codigo_fonograma VARCHAR(50),
  isrc VARCHAR(50),
  cod_ecad VARCHAR(50),
  gra VARCHAR(50),
  tipo_gravacao VARCHAR(50),
  id_produtor_terceiro INT NULL,
  id_obra_musical INT NULL,
  id_pout_pourri INT NULL,
  id_interprete_principal INT NULL,
  nacional TINYINT DEFAULT 0,
  pais_origem VARCHAR(100),
  pais_emissao VARCHAR(100),
  data_gravacao DATE NULL,
  data_lancamento DATE NULL,
  data_emissao DATE NULL,
  duracao VARCHAR(20),
  genero VARCHAR(100),
  tipo_midia VARCHAR(100),
  classificacao VARCHAR(100),
  pacote VARCHAR(100),
  arranjo VARCHAR(100),
  complemento_arranjo VARCHAR(255),
  uso_ia VARCHAR(20),
  nome_arquivo_remoto VARCHAR(500),
  situacao VARCHAR(100),
  usuario_cadastro VARCHAR(100),
  data_cadastro DATETIME DEFAULT CURRENT_TIMESTAMP,
  usuario_atualizacao VARCHAR(100),
  data_atualizacao DATETIME NULL,
  KEY idx_fonogramas_codigo (codigo_fonograma),
  KEY idx_fonogramas_obra (id_obra_musical),
  KEY idx_fonogramas_pout (id_pout_pourri)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblfonogramas_ia (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo_fonograma VARCHAR(50),
  elemento_ia VARCHAR(255),
  ferramenta_ia VARCHAR(255),
  prompt_ia TEXT,
  KEY idx_fonogramas_ia_codigo (codigo_fonograma)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Distribuições
CREATE TABLE IF NOT EXISTS tbldistribuicoes (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo_distribuicao VARCHAR(50),
  nome_distribuicao VARCHAR(255),
  codigo_upc VARCHAR(50),
  tipo_distribuicao VARCHAR(100),
  situacao VARCHAR(100),
  id_artista INT NULL,
  tipo_artista_origem VARCHAR(20),
  varios_artistas TINYINT DEFAULT 0,
  data_lancamento DATE NULL,
  genero_primario VARCHAR(100),
  genero_secundario VARCHAR(100),
  idioma VARCHAR(100),
  instrumental TINYINT DEFAULT 0,
  selo_copyright VARCHAR(255),
  ano_copyright INT NULL,
  selo_producao VARCHAR(255),
  ano_producao INT NULL,
  caminho_artwork VARCHAR(500),
  usuario_cadastro VARCHAR(100),
  data_cadastro DATETIME DEFAULT CURRENT_TIMESTAMP,
  usuario_atualizacao VARCHAR(100),
  data_atual_atualizacao DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbldistribuicao_faixas (
  id_faixa INT AUTO_INCREMENT PRIMARY KEY,
  id_distribuicao INT,
  numero_faixa INT,
  id_fonograma_origem INT NULL,
  titulo_faixa VARCHAR(255),
  isrc VARCHAR(50),
  nome_artista VARCHAR(255),
  is_cover TINYINT DEFAULT 0,
  caminho_audio VARCHAR(500),
  KEY idx_faixas_distribuicao (id_distribuicao),
  KEY idx_faixas_fonograma (id_fonograma_origem)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbldistribuicao_faixas_metadados (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_faixa INT,
  atribuicao VARCHAR(100),
  nome VARCHAR(255),
  KEY idx_metadados_faixa (id_faixa)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Contratos
CREATE TABLE IF NOT EXISTS tblcontratos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(50),
  situacao VARCHAR(100),
  tipo_assinatura VARCHAR(100),
  objeto TEXT,
  data_inicio DATE NULL,
  data_termino DATE NULL,
  usuario_cadastro VARCHAR(100),
  data_cadastro DATETIME DEFAULT CURRENT_TIMESTAMP,
  usuario_atualizacao VARCHAR(100),
  data_atualizacao DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblcontrato_partes (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_contrato INT,
  nome VARCHAR(255),
  tipo_pessoa VARCHAR(50),
  documento VARCHAR(50),
  papel VARCHAR(100),
  KEY idx_partes_contrato (id_contrato)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblcontrato_anexos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_contrato INT,
  nome_original VARCHAR(255),
  nome_remoto VARCHAR(500),
  KEY idx_anexos_contrato (id_contrato)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tblcontrato_rescisao (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_contrato INT,
  tipo_rescisao VARCHAR(100),
  data_rescisao DATE NULL,
  motivo TEXT,
  nome_arquivo_original VARCHAR(255),
  nome_arquivo_remoto VARCHAR(500),
  usuario_responsavel VARCHAR(100),
  data_registro DATETIME DEFAULT CURRENT_TIMESTAMP,
  KEY idx_rescisao_contrato (id_contrato)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tabelas auxiliares (combos e listas)
CREATE TABLE IF NOT EXISTS tblsituacao_pf (id INT AUTO_INCREMENT PRIMARY KEY, situacao VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblsituacao_pj (id INT AUTO_INCREMENT PRIMARY KEY, situacao VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblsituacao_obramusical (id INT AUTO_INCREMENT PRIMARY KEY, situacao_obra VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblsituacao_fonogramas (id INT AUTO_INCREMENT PRIMARY KEY, situacao_fonograma VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblsituacao_distribuicao (id INT AUTO_INCREMENT PRIMARY KEY, situacao_distribuicao VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblsituacao_contrato (id INT AUTO_INCREMENT PRIMARY KEY, situacao_contrato VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tbltipo_obracomposta (id INT AUTO_INCREMENT PRIMARY KEY, tipo_obra_composta VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tbltipo_distribuicao (id INT AUTO_INCREMENT PRIMARY KEY, tipo_distribuicao VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tbltipo_assinaturacontrato (id INT AUTO_INCREMENT PRIMARY KEY, tipo_assinatura VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tbltipo_rescisaocontrato (id INT AUTO_INCREMENT PRIMARY KEY, tipo_rescisaocontrato VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblparte_contrato (id INT AUTO_INCREMENT PRIMARY KEY, papel_contrato VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblpaises (id INT AUTO_INCREMENT PRIMARY KEY, paises VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblecad_sociedades (id INT AUTO_INCREMENT PRIMARY KEY, sigla_sociedade VARCHAR(50) NOT NULL UNIQUE, nome_sociedade VARCHAR(255)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblecad_categorias (id INT AUTO_INCREMENT PRIMARY KEY, sigla VARCHAR(10) NOT NULL UNIQUE, categoria VARCHAR(100), tipo_direito VARCHAR(20), porcentagem DECIMAL(6,2)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblecad_generos (id INT AUTO_INCREMENT PRIMARY KEY, genero VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblecad_coletivos (id INT AUTO_INCREMENT PRIMARY KEY, tipo_coletivo VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblecad_midias (id INT AUTO_INCREMENT PRIMARY KEY, tipo_midia VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblecad_classificacaofonograma (id INT AUTO_INCREMENT PRIMARY KEY, classificacao_fonograma VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblecad_pacote (id INT AUTO_INCREMENT PRIMARY KEY, pacote_bibliotecas VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tblecad_arranjo (id INT AUTO_INCREMENT PRIMARY KEY, arranjo_fonogramas VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tbldistribuicao_generos (id INT AUTO_INCREMENT PRIMARY KEY, genero_distribuicao VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tbldistribuicao_idiomas (id INT AUTO_INCREMENT PRIMARY KEY, idioma_distribuicao VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS tbldistribuicao_selos (id INT AUTO_INCREMENT PRIMARY KEY, selos_distribuicao VARCHAR(255) NOT NULL UNIQUE) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT IGNORE INTO tblsituacao_pf (situacao) VALUES ('REGULAR'), ('PENDENTE DE REGULARIZAÇÃO'), ('SUSPENSA'), ('CANCELADA'), ('FALECIDO');
INSERT IGNORE INTO tblsituacao_pj (situacao) VALUES ('ATIVA'), ('SUSPENSA'), ('INAPTA'), ('BAIXADA'), ('NULA');
INSERT IGNORE INTO tblsituacao_obramusical (situacao_obra) VALUES ('Liberada'), ('Em Análise'), ('Pendente'), ('Bloqueada'), ('Cancelada');
INSERT IGNORE INTO tblsituacao_fonogramas (situacao_fonograma) VALUES ('Liberado'), ('Em Análise'), ('Pendente'), ('Bloqueado'), ('Cancelado');
INSERT IGNORE INTO tblsituacao_distribuicao (situacao_distribuicao) VALUES ('Em Preparação'), ('Enviada'), ('Distribuída'), ('Retirada'), ('Cancelada');
INSERT IGNORE INTO tblsituacao_contrato (situacao_contrato) VALUES ('Em Elaboração'), ('Vigente'), ('Encerrado'), ('Rescindido'), ('Cancelado');
INSERT IGNORE INTO tbltipo_obracomposta (tipo_obra_composta) VALUES ('Adaptação'), ('Arranjo'), ('Paródia'), ('Tradução'), ('Versão');
INSERT IGNORE INTO tbltipo_distribuicao (tipo_distribuicao) VALUES ('Single'), ('EP'), ('Álbum'), ('Coletânea');
INSERT IGNORE INTO tbltipo_assinaturacontrato (tipo_assinatura) VALUES ('Física'), ('Digital (Certificado ICP-Brasil)'), ('Eletrônica');
INSERT IGNORE INTO tbltipo_rescisaocontrato (tipo_rescisaocontrato) VALUES ('Amigável'), ('Unilateral'), ('Por Descumprimento'), ('Judicial');
INSERT IGNORE INTO tblparte_contrato (papel_contrato) VALUES ('CONTRATANTE'), ('CONTRATADO'), ('INTERVENIENTE'), ('TESTEMUNHA');
INSERT IGNORE INTO tblpaises (paises) VALUES ('BRASIL'), ('ARGENTINA'), ('ESTADOS UNIDOS'), ('PORTUGAL'), ('REINO UNIDO'), ('ESPANHA');
INSERT IGNORE INTO tblecad_sociedades (sigla_sociedade, nome_sociedade) VALUES
  ('NÃO ESPECIFICADO', 'Não especificado'),
  ('ABRAMUS', 'Associação Brasileira de Música e Artes'),
  ('AMAR', 'Associação de Músicos, Arranjadores e Regentes'),
  ('SBACEM', 'Sociedade Brasileira de Autores, Compositores e Escritores de Música'),
  ('SOCINPRO', 'Sociedade Brasileira de Administração e Proteção de Direitos Intelectuais'),
  ('UBC', 'União Brasileira de Compositores');
INSERT IGNORE INTO tblecad_categorias (sigla, categoria, tipo_direito, porcentagem) VALUES
  ('A', 'Autor', 'Autoral', 100.00),
  ('C', 'Compositor', 'Autoral', 100.00),
  ('CA', 'Compositor/Autor', 'Autoral', 100.00),
  ('E', 'Editor', 'Autoral', 25.00),
  ('V', 'Versionista', 'Autoral', 100.00),
  ('IN', 'Intérprete', 'Conexo', 41.70),
  ('MA', 'Músico Acompanhante', 'Conexo', 16.60),
  ('PF', 'Produtor Fonográfico', 'Conexo', 41.70);
INSERT IGNORE INTO tblecad_generos (genero) VALUES ('MPB'), ('SAMBA'), ('SERTANEJO'), ('ROCK'), ('POP'), ('FORRÓ'), ('OUTROS');
INSERT IGNORE INTO tblecad_coletivos (tipo_coletivo) VALUES ('BANDA'), ('DUPLA'), ('TRIO'), ('GRUPO VOCAL'), ('ORQUESTRA'), ('CORAL');
INSERT IGNORE INTO tblecad_midias (tipo_midia) VALUES ('DIGITAL'), ('CD'), ('DVD'), ('LP (VINIL)'), ('FITA K7');
INSERT IGNORE INTO tblecad_classificacaofonograma (classificacao_fonograma) VALUES ('COMERCIAL'), ('BIBLIOTECA MUSICAL'), ('TRILHA SONORA'), ('JINGLE'), ('VINHETA');
INSERT IGNORE INTO tblecad_pacote (pacote_bibliotecas) VALUES ('PACOTE ÚNICO'), ('PACOTE MENSAL'), ('PACOTE ANUAL');
INSERT IGNORE INTO tblecad_arranjo (arranjo_fonogramas) VALUES ('ORIGINAL'), ('ADAPTADO'), ('ORQUESTRADO'), ('OUTROS');
INSERT IGNORE INTO tbldistribuicao_generos (genero_distribuicao) VALUES ('MPB'), ('Samba'), ('Sertanejo'), ('Rock'), ('Pop'), ('Gospel');
INSERT IGNORE INTO tbldistribuicao_idiomas (idioma_distribuicao) VALUES ('Português'), ('Inglês'), ('Espanhol'), ('Instrumental'), ('Outro');
INSERT IGNORE INTO tbldistribuicao_selos (selos_distribuicao) VALUES ('INDEPENDENTE'), ('SELO PRÓPRIO'), ('DISTRIBUIDORA DIGITAL');
